package com.music.bitchord.download

import android.content.Context
import com.music.bitchord.data.model.Song

// Rebuild each song from the metadata captured at download time, dropping any
// whose file has since been deleted outside the app. Returns at most one entry
// per file.
internal fun loadDownloadedSongs(context: Context): List<Song> {
    val meta = Downloads._savedMetadata.value
    val result = ArrayList<Song>()
    val seenUris = LinkedHashSet<String>()
    meta.forEach { (videoId, m) ->
        val uri = Downloads.toUri(m.uri)
        // A file that no longer exists also loses its metadata entry, so later loads skip it.
        if (!DownloadStore.exists(context, uri)) {
            Downloads.forget(videoId)
            return@forEach
        }
        // Several video ids can share one file; only the first in map order is returned.
        if (seenUris.add(m.uri)) {
            result += Song(
                videoId = m.videoId,
                title = m.title,
                artist = m.artist,
                thumbnailUrl = m.thumbnailUrl,
                durationText = m.durationText,
                albumName = m.albumName,
                filePath = m.uri,
                downloadFormat = m.downloadFormat,
            )
        }
    }
    return result
}
