package com.music.bitchord.data.sources

import com.music.bitchord.data.model.Song

/** The candidates a source would name for [query]. */
internal suspend fun searchCandidates(
    source: MusicSource,
    query: String,
    waitForAll: Boolean,
): List<Song> = source.search(query, 15, waitForAll)
