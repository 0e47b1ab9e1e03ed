/*
 * Launches one child coroutine per item across all sections and suspends until every artwork load
 * finishes, all sharing one semaphore.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.model.MoodGenreSection
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal suspend fun MainViewModel.loadMoodGenreArtworkScope(
    sections: List<MoodGenreSection>,
    limiter: Semaphore,
) {
    // A child that throws cancels the rest.
    coroutineScope {
        sections
            .flatMap { it.items }
            .forEach { item ->
                launch { loadMoodGenreArtworkItem(limiter, item) }
            }
    }
}
