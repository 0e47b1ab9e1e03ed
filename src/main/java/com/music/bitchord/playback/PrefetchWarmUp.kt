package com.music.bitchord.playback

import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.TrackMatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Warms [next]. A substitutable track with a [target] that is not pinned to YouTube first resolves
 * its substitute stream, which is remembered for [next]. The track's bytes are then cached, unless a
 * substitutable track got no substitute or the track is pinned to YouTube, and the queue warm-up is
 * launched.
 */
internal suspend fun CoroutineScope.prefetchWarmUp(
    substitutable: Boolean,
    target: TrackMatcher.Target?,
    pinnedToYouTube: Boolean,
    next: String,
    videoIds: List<String>,
) {
    // A failed resolve is only logged and yields null, so the track counts as unsubstituted and
    // skips byte caching.
    val substitute: SourceStream? = when {
        !substitutable || target == null || pinnedToYouTube -> null
        else -> try {
            SourceResolver.prefetchSubstitute(target)
        } catch (e: Throwable) {
            TrackLog.d("BitChord", "warm-up substitute failed for $next: ${e.message}", next)
            null
        }
    }
    if (substitute != null) StreamChoice.remember(next, substitute, true)
    // no byte caching for a substitutable track without a substitute, nor for a YouTube-pinned one
    val cacheBytes = !(substitutable && substitute == null || pinnedToYouTube)
    if (cacheBytes) {
        launch(TrackLog.about(next)) { warmCacheBytes(next) }
    }
    // The queue warm-up runs even when bytes are not cached, and gets that decision along with the
    // substitute.
    launch { queueWarmUp(videoIds, next, substitute, cacheBytes) }
}
