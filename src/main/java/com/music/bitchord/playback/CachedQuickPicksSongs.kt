package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

/** Quick picks for [recentsIds], or null when the lookup fails. */
internal suspend fun cachedQuickPicksSongs(recentsIds: Set<String>): List<Song>? =
  YtMusicRepository.quickPicks(recentsIds).getOrNull()
