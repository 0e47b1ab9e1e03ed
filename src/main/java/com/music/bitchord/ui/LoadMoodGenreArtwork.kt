package com.music.bitchord.ui

import com.music.bitchord.data.model.MoodGenreSection
import kotlinx.coroutines.sync.Semaphore

/**
 * Each call gets its own semaphore, so the limit does not span separate calls.
 */
internal suspend fun MainViewModel.loadMoodGenreArtwork(sections: List<MoodGenreSection>) {
    // At most four artwork requests run at once.
    loadMoodGenreArtworkScope(sections, Semaphore(4))
}
