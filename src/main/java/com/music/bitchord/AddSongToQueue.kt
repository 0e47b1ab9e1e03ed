/*
 * Inserts a song at the queue position given by autoplaySectionStart, giving it the current
 * track's radio name. A null controller does nothing.
 */
package com.music.bitchord

import androidx.media3.session.MediaController

import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.autoplaySectionStart
import com.music.bitchord.playback.toMediaItem
import com.music.bitchord.playback.toSong

internal suspend fun addSongToQueue(controller: MediaController?, song: Song) {
    controller?.let {
        // With nothing playing, current is null, so the queued song's radioName is cleared to
        // null.
        val current = it.currentMediaItem?.toSong()
        // Queued songs inherit the radio of the track currently playing
        val songWithRadio = song.copy(radioName = current?.radioName)
        it.addMediaItem(it.autoplaySectionStart(), songWithRadio.toMediaItem())
    }
}
