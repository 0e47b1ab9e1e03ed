package com.music.bitchord.ui

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.MusicSource

// One source's contribution to a multi-source query, capped at 12 results.
internal suspend fun searchSource(source: MusicSource, query: String): List<Song> =
    source.search(query, 12)
