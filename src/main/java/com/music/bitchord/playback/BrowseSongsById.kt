/*
 * Loads the songs under a browse id; null when the repository lookup fails.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

internal suspend fun browseSongsById(browseId: String): List<Song>? =
    YtMusicRepository.browseSongs(browseId).getOrNull()?.songs
