/*
 * Builds a video-id to like-status map in which every liked song of a loaded library counts as
 * LIKE.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.UiState

internal fun likeStatuses(
    library: UiState<LibraryPage>,
    overrides: Map<String, LikeStatus>,
): Map<String, LikeStatus> {
    // A library that is not Success contributes an empty map.
    val librarySongs = (library as? UiState.Success)?.data?.likedSongs
        ?.associate { it.videoId to LikeStatus.LIKE }
        .orEmpty()
    // Map plus keeps the right-hand value, so an override replaces the library's LIKE.
    return librarySongs + overrides
}
