/*
 * Returns the songs on a browse id's page, or null when the browse call fails.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

internal suspend fun browseSongsOf(browseId: String): List<Song>? {
    val page = YtMusicRepository.browseSongs(browseId).getOrNull()
    return page?.songs
}
