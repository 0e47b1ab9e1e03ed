package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.ShelfItem

// Falls back to the user's own playlists when the library listing fails.
internal suspend fun playlistShelfItems(): List<ShelfItem>? =
    YtMusicRepository.libraryPlaylists().getOrNull()
        ?: YtMusicRepository.userPlaylists().getOrNull()
            ?.map { playlist ->
                ShelfItem(
                    playlist.title,
                    playlist.subtitle,
                    playlist.thumbnailUrl,
                    null,
                    "VL${playlist.playlistId}",
                )
            }
