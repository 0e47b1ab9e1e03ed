/*
 * Fetches extra home shelves for a browse id, publishing them only if this load is still current.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

internal suspend fun MainViewModel.loadHomeSupplement(
    browseId: String,
    identity: String,
    generation: Long,
) {
    try {
        YtMusicRepository.homeSupplement(browseId)
            .onSuccess { shelves ->
                if (isCurrentHomeLoad(identity, generation)) {
                    publishHomeShelves(shelves)
                }
            }
    } finally {
        // Runs whether the fetch succeeds, fails or throws.
        homeShelfRequestSettled(identity, generation)
    }
}
