package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UiState

internal suspend fun MainViewModel.runSearch(request: MainViewModel.SearchRequest) {
    val key = cacheKey(request.query, request.filter)
    val exact = searchCache[key]
    // Without an exact hit, a prefix match may show provisional rows; with neither, Loading is
    // shown.
    val shown = exact?.rows ?: prefixMatch(request.query, request.filter)
    _results.value = if (shown != null) UiState.Success(shown) else UiState.Loading
    if (exact != null) {
        // Cache hits skip the network; the session keeps the cached continuation.
        searchSession = MainViewModel.SearchSession(key, request.requestId, request.filter, exact.continuation)
        return
    }
    val result = YtMusicRepository.searchPage(request.query, request.filter)
    // A newer request may have started while this one was fetching; its
    // stale response must not replace the UI state.
    if (request.requestId != newestRequestId.get()) return
    _results.value = result.fold(
        onSuccess = { page -> published(page, key, request.requestId) },
        onFailure = { UiState.Error(friendly(it)) },
    )
}
