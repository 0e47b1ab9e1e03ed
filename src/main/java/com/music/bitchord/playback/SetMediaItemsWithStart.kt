/*
 * Resolves the requested media items and returns them with a start index and start position
 * clamped into valid ranges.
 */
package com.music.bitchord.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal suspend fun PlaybackService.MediaLibraryCallback.setMediaItemsWithStart(
    mediaItems: List<MediaItem>,
    startIndex: Int,
    startPositionMs: Long,
): MediaSession.MediaItemsWithStartPosition {
    val resolved = resolveMediaItems(mediaItems)
    // Keeps the index inside the list: index 5 on 3 items becomes 2, and with no items the upper
    // bound stays 0.
    val safeIndex = startIndex.coerceIn(0, (resolved.size - 1).coerceAtLeast(0))
    return MediaSession.MediaItemsWithStartPosition(
        ImmutableList.copyOf(resolved),
        safeIndex,
        startPositionMs.coerceAtLeast(0),
    )
}
