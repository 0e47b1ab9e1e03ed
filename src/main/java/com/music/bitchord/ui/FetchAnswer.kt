/*
 * Searches one source for a query, giving an empty list on any failure or after four seconds.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.MusicSource
import kotlinx.coroutines.withTimeout

internal suspend fun fetchAnswer(source: MusicSource, query: String): List<Song> = runCatching {
    withTimeout(4000L) { searchSource(source, query) }
}.getOrDefault(emptyList())
