/*
 * Renames a playlist on the server and, only if that succeeds, updates its local title and marks
 * the library stale.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

internal suspend fun MainViewModel.renamePlaylist(
        playlist: com.music.bitchord.data.model.UserPlaylist, name: String,
    ) {
        val result = YtMusicRepository.renamePlaylist(playlist.playlistId, name)
        if (result.isSuccess) {
            setPlaylistTitle(playlist, name)
            libraryStale = true
        }
    }
