/*
 * Deletes the stored download of each selected song, keyed by videoId.
 */
package com.music.bitchord

import android.content.Context

import com.music.bitchord.data.model.Song
import com.music.bitchord.download.Downloads

internal suspend fun deleteSelectedDownloads(selected: List<Song>, context: Context) {
    // Runs one song at a time in list order; an empty list deletes nothing.
    selected.forEach { song ->
        Downloads.delete(context, song.videoId)
    }
}
