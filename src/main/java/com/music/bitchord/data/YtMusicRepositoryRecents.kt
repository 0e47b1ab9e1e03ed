package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.Song

/**
 * Recently played tracks — from the history page when a cookie is set,
 * otherwise empty.
 */
suspend fun recents(): List<Song> {
    if (Innertube.cookie == null) return emptyList()
    // A failed history fetch gives an empty list rather than an error.
    val history = runCatching { YtMusicRepository.fetchHistory() }.getOrDefault(emptyList())
    if (history.isNotEmpty()) return history
    return emptyList()
}
