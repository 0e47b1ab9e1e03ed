/*
 * Picks the queue a media session restores on resumption, returning at the first non-empty source:
 * the live player's queue with its index and position, then downloaded songs, then local music,
 * then home-feed items. Every fallback starts at index 0 and position 0, and an empty list results
 * when nothing yields items.
 */
package com.music.bitchord.playback

import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.music.bitchord.data.LocalMediaRepository
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.download.Downloads
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PlaybackService.playbackResumption(): MediaSession.MediaItemsWithStartPosition {
    val currentPlayer = player
    if (currentPlayer != null && currentPlayer.mediaItemCount > 0) {
        val items = (0 until currentPlayer.mediaItemCount).map { index ->
            currentPlayer.getMediaItemAt(index)
        }
        // The index is clamped into the list's range, so with 3 items an index of 5 becomes 2 and
        // -1 becomes 0.
        val startIndex = currentPlayer.currentMediaItemIndex.coerceIn(0, items.lastIndex)
        val startPositionMs = currentPlayer.currentPosition.coerceAtLeast(0L)
        return MediaSession.MediaItemsWithStartPosition(ImmutableList.copyOf(items), startIndex, startPositionMs)
    }

    val downloadedSongs = Downloads.getDownloadedSongs(this)
    if (downloadedSongs.isNotEmpty()) {
        val mediaItems = downloadedSongs.map { it.toMediaItem() }
        return MediaSession.MediaItemsWithStartPosition(ImmutableList.copyOf(mediaItems), 0, 0L)
    }

    val localSongs = LocalMediaRepository.getLocalMusic(this)
    if (localSongs.isNotEmpty()) {
        val mediaItems = localSongs.map { it.toMediaItem() }
        return MediaSession.MediaItemsWithStartPosition(ImmutableList.copyOf(mediaItems), 0, 0L)
    }

    // Any failure of the home feed request yields no fallback items.
    val randomItems = try {
        // After 2500 ms the block gives null, which orEmpty turns into an empty list; distinctBy
        // keeps the first item for each mediaId across shelves.
        withTimeoutOrNull(2500L) {
            YtMusicRepository.home().getOrNull()
                ?.shelves
                ?.flatMap { it.items }
                ?.mapNotNull { it.toMediaItemOrNull() }
                ?.distinctBy { it.mediaId }
        }.orEmpty()
    } catch (e: Exception) {
        emptyList()
    }

    if (randomItems.isNotEmpty()) {
        return MediaSession.MediaItemsWithStartPosition(ImmutableList.copyOf(randomItems), 0, 0L)
    }

    return MediaSession.MediaItemsWithStartPosition(ImmutableList.of(), 0, 0L)
}
