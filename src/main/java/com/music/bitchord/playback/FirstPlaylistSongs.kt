package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

internal suspend fun firstPlaylistSongs(): List<Song>? {
    // A failed fetch counts as no playlists, so both return null.
    val playlists = YtMusicRepository.userPlaylists().getOrNull().orEmpty()
    // Only the first playlist is tried, even if it has no songs.
    val first = playlists.firstOrNull() ?: return null
    // Try the "VL"-prefixed browse id first, then the bare playlist id
    YtMusicRepository.browseSongs("VL${first.playlistId}").getOrNull()?.songs?.let { return it }
    val fallback = YtMusicRepository.browseSongs(first.playlistId).getOrNull()
    return fallback?.songs
}
