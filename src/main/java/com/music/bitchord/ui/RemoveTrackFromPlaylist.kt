/*
 * Removes one playlist entry on the server, identified by its set-video ID paired with the song's
 * video ID. Only on success does it mark the library stale and filter that entry out of every open
 * detail page with the given browse ID.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.DetailPage
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState

internal suspend fun MainViewModel.removeTrackFromPlaylist(
        playlistId: String, setVideoId: String, song: Song, browseId: String,
    ) {
        val result = YtMusicRepository.removeFromPlaylist(
            playlistId, listOf(setVideoId to song.videoId),
        )
        if (result.isSuccess) {
            libraryStale = true
            // Drop the removed row from any open copy of this playlist.
            _detailStack.value = _detailStack.value.map { p: DetailPage ->
                if (p.browseId == browseId) {
                    // Pages whose song list is not in the Success state are left unchanged.
                    val songs = (p.songs as? UiState.Success)?.data
                    if (songs != null) p.copy(songs = UiState.Success(
                        songs.filterNot { it.setVideoId == setVideoId }))
                    else p
                } else p
            }
        }
    }
