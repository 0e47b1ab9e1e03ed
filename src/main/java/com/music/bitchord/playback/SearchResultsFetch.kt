/*
 * Runs a remote search limited to songs and returns its results, or null when getOrNull finds no
 * value.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult

internal suspend fun fetchSearchResults(query: String): List<SearchResult>? =
    YtMusicRepository.search(query, SearchFilter.SONGS).getOrNull()
