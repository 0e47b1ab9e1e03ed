package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UserPlaylist

// --- Song → playlist ---

/** Add a song to one of the user's library playlists. */
internal suspend fun addToPlaylist(
    playlist: UserPlaylist,
    song: Song,
    model: MainViewModel,
) {
    // Library is marked stale and the page updated only on success; failure leaves local state as
    // it was.
    YtMusicRepository.addToPlaylist(playlist.playlistId, listOf(song.videoId)).onSuccess { ids ->
        model.libraryStale = true
        model.appendToOpenPlaylist(playlist.browseId, song, ids[song.videoId])
    }
}
