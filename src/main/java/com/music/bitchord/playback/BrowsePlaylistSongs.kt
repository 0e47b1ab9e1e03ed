package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

internal suspend fun browsePlaylistSongs(playlistId: String): List<Song>? {
    // Try the "VL"-prefixed browse id first, then the bare playlist id
    YtMusicRepository.browseSongs("VL$playlistId").getOrNull()?.songs?.let { return it }
    // Reached only when the prefixed lookup fails or has no song list; an empty list there is
    // returned as is.
    val fallback = YtMusicRepository.browseSongs(playlistId).getOrNull()
    return fallback?.songs
}
