/*
 * Inserts a song right after the current queue item, giving it the current track's radio name. A
 * null controller does nothing.
 */
package com.music.bitchord

import androidx.media3.session.MediaController

import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.toMediaItem
import com.music.bitchord.playback.toSong

internal suspend fun playNextSong(controller: MediaController?, song: Song) {
    controller?.let {
        val current = it.currentMediaItem?.toSong()
        // The inserted song inherits the radio of the track currently playing
        val songWithRadio = song.copy(radioName = current?.radioName)
        // The cap keeps the insertion index valid: for example, index 0 on an empty queue gives 1,
        // which becomes 0.
        it.addMediaItem((it.currentMediaItemIndex + 1).coerceAtMost(it.mediaItemCount), songWithRadio.toMediaItem())
    }
}
