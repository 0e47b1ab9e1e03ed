/*
 * Inserts songs into the controller's existing queue, either right after the current item or at
 * the position autoplaySectionStart returns, then shows a pluralized toast. A missing controller
 * or an empty queue falls back to the play callback from index 0 instead.
 */
package com.music.bitchord

import android.content.Context
import android.widget.Toast
import androidx.media3.session.MediaController
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.autoplaySectionStart
import com.music.bitchord.playback.toMediaItem
import com.music.bitchord.playback.toSong

fun queueSongs(
    controller: MediaController?,
    play: (List<Song>, Int) -> Unit,
    songs: List<Song>,
    next: Boolean,
    context: Context,
) {
    val currentController = controller
    if (currentController == null || currentController.mediaItemCount == 0) {
        play(songs, 0)
        return
    }
    // coerceAtMost caps the insert index at mediaItemCount. For example, current index 4 of 5
    // items gives 5, which appends at the end.
    val anchorIndex = if (next) {
        (currentController.currentMediaItemIndex + 1).coerceAtMost(currentController.mediaItemCount)
    } else {
        currentController.autoplaySectionStart()
    }
    // Each added song takes the current item's radioName, or null when the current item has none.
    val radioName = currentController.currentMediaItem?.toSong()?.radioName
    currentController.addMediaItems(anchorIndex, songs.map { it.copy(radioName = radioName).toMediaItem() })
    Toast.makeText(
        context,
        if (next) context.resources.getQuantityString(R.plurals.songs_will_play_next, songs.size, songs.size)
        else context.resources.getQuantityString(R.plurals.songs_added_to_queue, songs.size, songs.size),
        Toast.LENGTH_SHORT,
    ).show()
}
