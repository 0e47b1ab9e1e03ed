/*
 * Loads the user's playlists and, only while the listener identity is unchanged, publishes them
 * and clears the loading flag, even on failure.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

/** Loads the user's library playlists. */
internal class MainViewModelLoadPlaylists(
    private val identity: String,
    private val model: MainViewModel,
) {
    suspend fun load() {
        YtMusicRepository.userPlaylists().onSuccess { lists ->
            if (identity == model.listenerKey()) model._playlists.value = lists
        }
        if (identity == model.listenerKey()) model._playlistsLoading.value = false
    }
}
