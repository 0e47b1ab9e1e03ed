/*
 * Added media items go through the same resolveMediaItems step, nothing more.
 */
package com.music.bitchord.playback

import androidx.media3.common.MediaItem

internal suspend fun PlaybackService.MediaLibraryCallback.resolveAddedMediaItems(mediaItems: List<MediaItem>): List<MediaItem> = resolveMediaItems(mediaItems)
