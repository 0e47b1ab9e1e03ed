/*
 * Asks the server whether a playlist is owned, records any non-null answer, then clears its
 * in-flight entry.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

internal suspend fun MainViewModel.resolvePlaylistOwnership(browseId: String) {
        YtMusicRepository.playlistOwned(browseId).onSuccess {
            if (it != null) setPlaylistOwned(browseId, it)
        }
        ownershipInFlight.remove(browseId)
    }
