package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UserPlaylist

// --- Delete a playlist ---

/**
 * Delete a user playlist from the account. Only on success is it removed
 * from the in-memory playlists, the playlist shelf and the detail stack,
 * and Library marked stale.
 */
internal suspend fun deletePlaylist(
    playlist: UserPlaylist,
    model: MainViewModel,
) {
    YtMusicRepository.deletePlaylist(playlist.playlistId).onSuccess {
        // The playlists list is matched by playlistId, while the shelf and the detail stack are
        // matched by browseId.
        model._playlists.value =
            model._playlists.value.filter { it.playlistId != playlist.playlistId }
        model.editPlaylistShelf { shelf ->
            shelf.filter { it.browseId != playlist.browseId }
        }
        // Every stacked page for this playlist is dropped, not only the top one.
        model._detailStack.value =
            model._detailStack.value.filter {
                it.browseId != playlist.browseId
            }
        model.libraryStale = true
    }
}
