package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.HomeShelf

// Loads Home's recently-played shelf.
private suspend fun recentShelf(): Result<HomeShelf> = YtMusicRepository.homeRecentlyPlayed()
