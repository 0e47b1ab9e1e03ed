package com.music.bitchord.data.innertube

import com.music.bitchord.data.TrackLog
import kotlinx.coroutines.delay

/**
 * Resolves an Opus stream for download: asks the player endpoint up to twice (500 ms apart), then
 * falls back to NewPipe's extractor, keeping only WebM/Opus streams under [maxKbps]. Throws if
 * neither yields a stream; the message tells whether any Opus candidate was offered at all.
 */
internal suspend fun resolveDownloadStream(videoId: String, maxKbps: Int): StreamResolver.Stream {
    StreamResolver.init
    var offeredOpusCandidates = false
    for (attempt in 0 until 2) {
        if (attempt > 0) delay(500)
        val chosen = StreamResolver.playerStream(
            videoId,
            { res ->
                val opus = StreamResolver.pickOpus(res, maxKbps)
                // Set whenever a player response offers any Opus candidate, even if none yields a
                // usable URL; this picks the error message below.
                if (opus.isNotEmpty()) offeredOpusCandidates = true
                opus
            },
            LinkedHashMap(),
        )
        // Null means no usable URL this round; one retry follows after 500 ms.
        if (chosen != null) return chosen
    }
    TrackLog.w("BitChord", "no client minted a usable Opus URL for $videoId; extracting")
    return runCatching {
        StreamResolver.newPipeStream(videoId) { candidates ->
            // Only WebM/Opus candidates are considered against the ceiling.
            val opus = candidates.filter { StreamResolver.isWebmOpus(it.second) }
            StreamResolver.underCeiling(opus, maxKbps)?.also { offeredOpusCandidates = true }
        }
    }.getOrElse { err ->
        TrackLog.w("BitChord", "extraction found no Opus for $videoId: ${err.message}")
        // Opus was offered but unreachable, so the failure is reported as passing rather than as
        // the track having no audio.
        if (offeredOpusCandidates)
            error("Couldn't reach a downloadable copy just now — try again")
        else error("No downloadable audio for this track")
    }
}
