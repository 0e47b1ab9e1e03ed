/*
 * Fetches the recently played shelf, then, if this load is still current, clears its loading flag
 * and publishes any shelf.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

internal suspend fun MainViewModel.loadHomeRecentlyPlayed(
    identity: String,
    generation: Long,
) {
    val shelf = YtMusicRepository.homeRecentlyPlayed().getOrNull()
    if (isCurrentHomeLoad(identity, generation)) {
        _homeRecentlyPlayedLoading.value = false
        shelf?.let { publishHomeShelves(listOf(it), true) }
    }
}
