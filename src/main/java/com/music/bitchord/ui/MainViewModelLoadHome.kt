/*
 * Fetches the home feed and, only for a load whose identity and generation are still current,
 * stores the continuation and publishes the shelves.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UiState

internal suspend fun MainViewModel.loadHomeShelves(identity: String, generation: Long) {
    try {
        YtMusicRepository.home()
            .onSuccess { feed ->
                if (!isCurrentHomeLoad(identity, generation)) return@onSuccess
                homeContinuation = feed.continuation
                publishHomeShelves(feed.shelves)
            }
            .onFailure { error ->
                if (
                    isCurrentHomeLoad(identity, generation) &&
                    _home.value !is UiState.Success
                ) {
                    _home.value = UiState.Error(friendly(error))
                }
            }
    } finally {
        // Runs whether the fetch succeeds, fails or throws.
        homeShelfRequestSettled(identity, generation)
    }
}
