/*
 * Fetches one search continuation page and, only if its session is still the open and newest one,
 * merges the rows into the results, cache and session.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UiState

/** Fetches the next search results ("load more") and merges them into the open page. */
internal class MainViewModelLoadMoreSearchResults(
    private val token: String,
    private val session: MainViewModel.SearchSession,
    private val model: MainViewModel,
) {
    suspend fun load() {
        val result = YtMusicRepository.searchContinuation(token, session.filter)
        // A replaced session or a newer request id drops the page and leaves the loading flag as
        // it is.
        val current = model.searchSession == session &&
            session.requestId == model.newestRequestId.get()
        if (current) {
            result.onSuccess { page ->
                val existing = (model._results.value as? UiState.Success)?.data.orEmpty()
                // distinctBy keeps the first occurrence, so rows already shown win over repeats
                // with the same searchResultKey.
                val merged = (existing + page.rows).distinctBy { model.searchResultKey(it) }
                model.searchCache[session.key] = MainViewModel.SearchCacheEntry(merged, page.continuation)
                model.searchSession = session.copy(continuation = page.continuation)
                model._results.value = UiState.Success(merged)
            }
            model._searchLoadingMore.value = false
        }
    }
}
