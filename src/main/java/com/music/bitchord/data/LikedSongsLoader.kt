package com.music.bitchord.data

import com.music.bitchord.data.model.Song

/**
 * Fetches all liked songs (paged) –
 * returns an empty list on failure.
 */
internal suspend fun loadLikedSongs(): List<Song> =
    runCatching { YtMusicRepository.songsPaged("VLLM") }.getOrElse { emptyList() }
