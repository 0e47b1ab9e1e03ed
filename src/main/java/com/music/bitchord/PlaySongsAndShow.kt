/*
 * Starts playback of songs from index, then opens the now-playing view unless the player is
 * docked, even when the controller is null.
 */
package com.music.bitchord

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.playSongs

internal suspend fun playSongsAndShow(
    controller: MediaController?,
    songs: List<Song>,
    index: Int,
    playerDocked: Boolean,
    showNowPlaying: MutableState<Boolean>
) {
    controller?.let { playSongs(it, songs, index) }
    if (!playerDocked) showNowPlaying.value = true
}
