package com.music.bitchord.download

import android.content.Context

// Removes a song's saved audio and forgets the entry.
internal fun deleteSaved(videoId: String, context: Context): Boolean {
    val uri = Downloads._saved.value[videoId]?.let { Downloads.toUri(it) } ?: return false
    val removed = DownloadStore.delete(context, uri)
    // The entry is forgotten even if deleting the file failed; the result reports that.
    Downloads.forget(videoId)
    return removed
}
