/*
 * Runs a library search for a media browser: track results are kept, stored in the service's
 * per-query results and per-video song cache, and the browser is then told how many songs matched.
 */
package com.music.bitchord.playback

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.music.bitchord.data.model.SearchResult
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PlaybackService.searchSongs(
    query: String,
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    params: MediaLibraryService.LibraryParams?,
): LibraryResult<Void> {
    // A timeout or any failure yields an empty result set
    val results = try {
        // Gives up after 3,000 ms, so a slow search still answers the browser.
        withTimeoutOrNull(3_000) { searchResultsFor(query) } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
    val songs = results.mapNotNull { (it as? SearchResult.Track)?.song }
    searchResults[query] = songs
    for (s in songs) songCache[s.videoId] = s
    session.notifySearchResultChanged(browser, query, songs.size, params)
    return LibraryResult.ofVoid(params)
}
