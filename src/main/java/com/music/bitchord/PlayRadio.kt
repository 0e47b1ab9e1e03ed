/*
 * Plays one song from the start and reveals the now-playing view when the player isn't docked.
 */
package com.music.bitchord

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.playSongs

fun playRadio(
    controller: MediaController?,
    song: Song,
    playerDocked: Boolean,
    showNowPlaying: MutableState<Boolean>,
) {
    // Without a controller, playback is skipped but the view may still open.
    if (controller != null) {
        playSongs(controller, listOf(song), startIndex = 0)
    }
    if (!playerDocked) {
        showNowPlaying.value = true
    }
}
