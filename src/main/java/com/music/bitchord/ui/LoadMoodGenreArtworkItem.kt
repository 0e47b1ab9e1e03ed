/*
 * Fetches artwork for one mood or genre item under the shared semaphore, then writes it into the
 * explore state.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun MainViewModel.loadMoodGenreArtworkItem(
    limiter: Semaphore,
    item: MoodGenre,
) {
    // Only the network call holds a permit; a failed fetch returns without touching the state.
    val artwork = limiter.withPermit {
        YtMusicRepository.moodGenreArtwork(item.browseId, item.params).getOrNull()
    } ?: return

    val current = _explore.value
    if (current !is UiState.Success || current.data == null) return

    _explore.value = UiState.Success(
        current.data.map { section: MoodGenreSection ->
            section.copy(
                items = section.items.map {
                    // Matching on both browseId and params updates every item with that pair, in
                    // any section.
                    if (it.browseId == item.browseId && it.params == item.params) {
                        it.copy(artwork = artwork)
                    } else {
                        it
                    }
                },
            )
        },
    )
}
