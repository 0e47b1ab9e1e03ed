package com.music.bitchord.data.sources

import com.music.bitchord.data.TrackLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Picks a download stream: lossless-capable sources in rank order first, the rest raced alongside.
 * Null leaves the download to YouTube.
 */
internal suspend fun CoroutineScope.matchBestForDownload(
    target: TrackMatcher.Target,
    request: StreamRequest,
): SourceStream? {
    if (target.title.isBlank()) return null
    // Capped requests never look past YouTube; only Lossless runs the in-order lossless pass.
    val wantLossless = when (request) {
        is StreamRequest.Lossless -> true
        is StreamRequest.Best -> false
        is StreamRequest.Capped -> return null
    }
    val active = SourceRegistry.active()
    val youtube = active.firstOrNull { it.kind == SourceKind.YOUTUBE }?.configId
    val ranked = SourceResolver.rankedAbove(youtube ?: "", active)
    val lengthMatched = target.durationSec != null
    val lossless = if (wantLossless) ranked.filter { it.kind.canServeLossless } else emptyList()
    // With Best, lossless is empty, so every ranked source is raced.
    val others = ranked - lossless.toSet()

    // The remaining sources are searched concurrently while the lossless ones are tried in order.
    val heldBack = async { elsewhereBest(others, target, lengthMatched, wantsLossless = wantLossless) }
    var bestSoFar: Pair<MusicSource, SourceStream>? = null
    for (source in lossless) {
        val stream = SourceResolver.matchAndStream(source, target, request, mustBeLossless = true, lengthMatched)
        // A null isLossless counts as lossy; a Dolby Atmos stream is taken at once, like a
        // lossless one.
        if (stream == null || (stream.format.isLossless != true && !stream.format.isDolbyAtmos)) {
            if (stream != null) TrackLog.d("BitChord", "${source.displayName} offered ${stream.format.summary} to download; not lossless or Dolby")
            // Not lossless, but kept if it is the best offer so far.
            if (stream != null && SourceResolver.isBetter(stream.format, bestSoFar?.second?.format)) bestSoFar = source to stream
            continue
        }
        TrackLog.d("BitChord", "download: '${target.title}' from ${source.displayName} at ${stream.format.summary}")
        // The first lossless or Atmos hit ends the search, and the concurrent search is cancelled
        // rather than awaited.
        heldBack.cancel()
        return stream
    }
    // Reached only when every lossless-capable source fell short; the raced result then competes
    // with their best offer.
    val fromOthers = heldBack.await()
    if (fromOthers != null && SourceResolver.isBetter(fromOthers.second.format, bestSoFar?.second?.format)) bestSoFar = fromOthers

    val (bestSource, best) = bestSoFar ?: return null
    // Anything that doesn't beat YouTube's AAC leaves the download to YouTube.
    if (!SourceResolver.beatsYouTubeAac(best.format)) {
        TrackLog.d("BitChord", "best offered for '${target.title}' is ${bestSource.displayName}'s ${best.format.summary}; taking YouTube's AAC over that")
        return null
    }
    TrackLog.d("BitChord", "download: '${target.title}' from ${bestSource.displayName} at ${best.format.summary}, over YouTube's AAC")
    return best
}
