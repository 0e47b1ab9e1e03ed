package com.music.bitchord.ui

import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.sources.SourceKind
import com.music.bitchord.data.sources.SourceRegistry
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Track rows from the non-YouTube playback sources. Every such source is
 * queried concurrently, each bounded by its own 4-second timeout; a source
 * that fails or times out contributes no rows.
 *
 * Returns the rows of sources ranked before YouTube first, the rest second.
 * Only the songs filter gets any rows.
 */
internal suspend fun sourceResults(
    filter: SearchFilter,
    query: String,
): Pair<List<SearchResult>, List<SearchResult>> = coroutineScope {
    if (filter != SearchFilter.SONGS) return@coroutineScope emptyList<SearchResult>() to emptyList()

    // Position of the YouTube source among the active ones; without one,
    // every other source counts as ranked before it.
    val active = SourceRegistry.activeForPlayback()
    val youtubeRank = active.indexOfFirst { it.kind == SourceKind.YOUTUBE }.takeIf { it >= 0 } ?: active.size

    // Every async starts before the first await, so the sources run concurrently; the YouTube
    // source is never fetched here.
    val answers = active
        .filter { it.kind != SourceKind.YOUTUBE }
        .map { source -> source to async { fetchAnswer(source, query) } }

    // Answers are awaited in source order.
    val above = mutableListOf<SearchResult>()
    val below = mutableListOf<SearchResult>()
    for ((source, deferred) in answers) {
        val rows = deferred.await().map(SearchResult::Track)
        // Ranks index the full active list, YouTube included, so they compare directly with
        // youtubeRank; an unmatched configId gives -1 and lands below.
        val rank = active.indexOfFirst { it.configId == source.configId }
        (if (rank in 0 until youtubeRank) above else below) += rows
    }
    // Within each list, rows keep source order.
    above to below
}
