/*
 * Searches with the songs filter and keeps only track results, returning null when the search call
 * fails.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song

internal suspend fun searchTracks(query: String): List<Song>? {
    val results = YtMusicRepository.search(query, SearchFilter.SONGS).getOrNull()
    return results?.mapNotNull { (it as? SearchResult.Track)?.song }
}
