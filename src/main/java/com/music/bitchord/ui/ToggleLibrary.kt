/*
 * Saves or unsaves a playlist through the repository; success marks the library stale, and failure
 * hands setSavedOnPage the saved value from before the toggle.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.LibraryState

internal suspend fun MainViewModel.toggleLibrary(
    current: LibraryState,
    target: Boolean,
    browseId: String,
) {
    YtMusicRepository.setSaved(current.playlistId, target).fold(
        onSuccess = { libraryStale = true },
        onFailure = { setSavedOnPage(browseId, current.saved) },
    )
}
