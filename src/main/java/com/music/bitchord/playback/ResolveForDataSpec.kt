package com.music.bitchord.playback

import androidx.media3.datasource.DataSpec
import com.music.bitchord.data.sources.SourceResolver

/**
 * Extract the TrackMatcher.Target from the DataSpec's URI and call
 * resolveWithModulePriority with it.
 */
internal suspend fun PlaybackService.resolveForDataSpec(
    videoId: String,
    dataSpec: DataSpec,
): PlaybackService.Resolved {
    val target = SourceResolver.targetIn(dataSpec.uri)
    return resolveWithModulePriority(videoId, target)
}
