package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

/** Recently played songs, or null when the lookup fails. */
internal suspend fun cachedRecentsSongs(): List<Song>? =
  YtMusicRepository.recents().getOrNull()
