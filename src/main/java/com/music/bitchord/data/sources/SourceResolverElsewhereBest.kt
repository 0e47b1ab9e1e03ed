package com.music.bitchord.data.sources

import com.music.bitchord.data.TrackLog
import kotlinx.coroutines.CoroutineScope

/**
 * Best available stream for [target] across [elsewhere], for a download.
 *
 * Every source is consulted. A lossless stream is refused when the download did not ask for
 * lossless, since it would hand the user something larger than what they asked for.
 */
internal suspend fun CoroutineScope.elsewhereBest(
    elsewhere: List<MusicSource>,
    target: TrackMatcher.Target,
    strictLength: Boolean,
    wantsLossless: Boolean,
): Pair<MusicSource, SourceStream>? =
    SourceResolver.bestAcross(
        elsewhere,
        target,
        StreamRequest.Best,
        waitForAll = true,
        strictLength = strictLength,
        // Log a refused stream, since otherwise nothing explains why a source was passed over.
        accept = { source, stream ->
            val fits = wantsLossless || stream.format.isLossless != true
            if (!fits) TrackLog.d("BitChord", "${source.displayName} offered ${stream.format.summary}; more than this download asked for")
            fits
        },
    )
