/*
 * Runs the resolver's substitute lookup for a track target under a 20-second limit; a lookup still
 * running by then is cancelled and null is returned.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.TrackMatcher
import kotlinx.coroutines.withTimeoutOrNull

// Give up on the lookup after 20 seconds.
internal suspend fun PlaybackService.lookupWithTimeout(target: TrackMatcher.Target): SourceStream? =
    withTimeoutOrNull(20_000L) { substituteTarget(target) }

/**
 * Any null returned here looks to callers exactly like a timeout.
 */
private suspend fun PlaybackService.substituteTarget(target: TrackMatcher.Target): SourceStream? =
    SourceResolver.substituteForYouTube(target)
