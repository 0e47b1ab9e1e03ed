/*
 * Appends the next Home page to the Home state, keeping only shelves with unseen titles, and
 * ignores replies for a stale listener identity.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UiState

/** Fetches the next Home continuation page, dropping shelves already seen. */
internal class MainViewModelLoadMoreHome(
    private val token: String,
    private val identity: String,
    private val model: MainViewModel,
) {
    suspend fun load() {
        YtMusicRepository.moreHome(token).onSuccess { page ->
            if (identity != model.listenerKey()) return@onSuccess
            // add is false for a lowercased title already seen, so "Mixes" after "mixes" is
            // dropped; an all-duplicate page nulls the continuation and ends paging.
            val fresh = page.shelves.filter { model.homeSeenTitles.add(it.title.lowercase()) }
            model.homeContinuation = page.continuation.takeIf { fresh.isNotEmpty() }
            if (fresh.isNotEmpty()) {
                val current = (model._home.value as? UiState.Success)?.data.orEmpty()
                model._home.value = UiState.Success(current + fresh)
            }
        }
        // This runs on failure too, so the loading flag is cleared either way.
        if (identity == model.listenerKey()) model._homeLoadingMore.value = false
    }
}
