package com.music.bitchord.playback

import com.music.bitchord.data.innertube.StreamResolver
import kotlinx.coroutines.withTimeout

/**
 * Resolve a stream URL for [videoId], bounded by a 120-second timeout.
 */
internal suspend fun streamUrlWithTimeout(videoId: String): String =
    withTimeout(120_000L) {
        StreamResolver.resolve(videoId)
    }
