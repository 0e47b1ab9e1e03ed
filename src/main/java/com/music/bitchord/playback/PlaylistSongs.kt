package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

// Tries the "VL"-prefixed browse id first, then the raw playlist id.
internal suspend fun playlistSongs(playlistId: String): List<Song>? =
    YtMusicRepository.browseSongs("VL$playlistId").getOrNull()?.songs
        ?: YtMusicRepository.browseSongs(playlistId).getOrNull()?.songs
