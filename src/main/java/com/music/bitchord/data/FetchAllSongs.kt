/*
 * Wraps the repository's paged song fetch, turning an empty result into an IllegalStateException.
 */
package com.music.bitchord.data

import com.music.bitchord.data.model.Song

/**
 * All songs reachable from [browseId] through paged browsing.
 * Throws when there are none.
 */
suspend fun allSongs(browseId: String): List<Song> {
    val songs = YtMusicRepository.songsPaged(browseId)
    if (songs.isEmpty()) error("No tracks here")
    return songs
}
