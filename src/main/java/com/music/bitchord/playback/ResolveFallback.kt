/*
 * Resolves a stream for a video ID, turning any thrown exception into a failed Result.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.innertube.StreamResolver

internal suspend fun PlaybackService.resolveFallback(videoId: String): Result<String> =
    runCatching { StreamResolver.resolve(videoId) }
