/*
 * Serves one page of song search results to media library clients. A cached list for the query is
 * reused when present, otherwise a remote search runs, and the list is then sliced by page and
 * pageSize.
 */
package com.music.bitchord.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.google.common.collect.ImmutableList
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PlaybackService.searchPage(
    query: String,
    page: Int,
    pageSize: Int,
    params: MediaLibraryService.LibraryParams?,
): LibraryResult<ImmutableList<MediaItem>> {
    // Any failure of the remote search yields an empty page.
    val songs = searchResults[query] ?: try {
        // This runs only when searchResults has no list for the query, and a timeout yields an
        // empty list.
        withTimeoutOrNull(3000L) {
            YtMusicRepository.search(query, SearchFilter.SONGS).getOrNull()
                ?.mapNotNull { (it as? SearchResult.Track)?.song }
        } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
    songs.forEach { songCache[it.videoId] = it }
    // With 25 songs and pageSize 10, page 2 gives the range 20 to 25 and page 3 gives 25 to 25,
    // which is empty.
    val start = (page * pageSize).coerceAtMost(songs.size)
    val end = ((page + 1) * pageSize).coerceAtMost(songs.size)
    val pageItems = if (start < end) songs.subList(start, end) else emptyList()
    val mediaItems = pageItems.map { it.toMediaItem() }
    return LibraryResult.ofItemList(ImmutableList.copyOf(mediaItems), params)
}
