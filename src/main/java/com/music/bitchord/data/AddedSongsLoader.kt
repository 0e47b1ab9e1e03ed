package com.music.bitchord.data

import com.music.bitchord.data.model.Song

/**
 * Fetches all songs added to the library (paged) –
 * returns an empty list on failure.
 */
internal suspend fun loadAddedSongs(): List<Song> =
    runCatching { YtMusicRepository.songsPaged("FEmusic_liked_videos") }.getOrElse { emptyList() }
