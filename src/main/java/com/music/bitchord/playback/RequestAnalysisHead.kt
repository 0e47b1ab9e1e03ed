package com.music.bitchord.playback

import android.net.Uri
import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.playback.smart.AutomixAnalysisSource

/**
 * Fetches the analysis head of [videoId] when its cached head is partial, then records the
 * stream's content length when it is known. The video is always removed from the in-flight set.
 */
internal suspend fun requestAnalysisHead(videoId: String) {
    try {
        // A failed or unknown length becomes 0, which sizes the head from 0 and skips recording a
        // length.
        val totalLength = try {
            StreamResolver.contentLength(videoId)
        } catch (e: Throwable) {
            null
        } ?: 0L
        val headSize = AudioCache.analysisHeadSize(totalLength)
        if (AudioCache.clearPartialHead(videoId, headSize)) {
            val headUri = Uri.parse(AutomixAnalysisSource.opusUri(videoId))
            AudioCache.fetch(videoId, headUri, 0L, headSize, true)
            if (totalLength > 0) AudioCache.recordContentLength(videoId, totalLength)
        }
    } finally {
        // Runs even on failure or cancellation, so the video can be requested again.
        AudioCache.analysisHeadsInFlight.remove(videoId)
    }
}
