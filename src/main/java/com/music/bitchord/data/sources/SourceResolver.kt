package com.music.bitchord.data.sources

import android.net.Uri
import com.music.bitchord.data.settings.DownloadQuality
import kotlinx.coroutines.coroutineScope

/**
 * Finds a YouTube track at the other sources and picks among their streams: for playback (a
 * source the user ranks above YouTube stands in for it), for downloads, and for tracks a source's
 * own search named.
 */
object SourceResolver {
    /** YouTube Music's best AAC; a download from elsewhere must beat it. */
    private const val YOUTUBE_AAC_KBPS = 256

    // Lossless first, then Dolby Atmos, then depth, rate and bitrate.
    private val byQuality = compareBy<StreamFormat>(
        { it.isLossless == true },
        { it.isDolbyAtmos },
        { it.bitDepth ?: 0 },
        { it.sampleRateHz ?: 0 },
        { it.bitrateKbps ?: 0 },
    )

    /**
     * Searches [source] for [target] and opens the best matching track's stream. [mustBeLossless]
     * waits for the source's whole answer and tries its lossless tracks first; whether the stream
     * really is lossless is for the caller to judge.
     */
    suspend fun matchAndStream(
        source: MusicSource,
        target: TrackMatcher.Target,
        request: StreamRequest,
        mustBeLossless: Boolean = false,
        strictLength: Boolean = false,
        requireSharedArtist: Boolean = false,
    ): SourceStream? {
        val found = searchCandidates(source, "${TrackMatcher.clean(target.title)} ${target.artist}".trim(), mustBeLossless)
        val matches = TrackMatcher.matching(target, found, strictLength, requireSharedArtist)
        val best = (if (mustBeLossless) matches.sortedWith(LosslessFirst()) else matches).firstOrNull() ?: return null
        val (_, trackId) = SourceRegistry.parseTrackKey(best.videoId) ?: return null
        return openStream(source, trackId, request)
    }

    /** The best accepted stream for [target] across [sources]; see [bestAcrossCandidates]. */
    suspend fun bestAcross(
        sources: List<MusicSource>,
        target: TrackMatcher.Target,
        request: StreamRequest,
        waitForAll: Boolean = false,
        strictLength: Boolean = false,
        requireSharedArtist: Boolean = false,
        accept: (MusicSource, SourceStream) -> Boolean = { _, _ -> true },
    ): Pair<MusicSource, SourceStream>? = coroutineScope {
        bestAcrossCandidates(sources, accept, waitForAll, target, request, strictLength, requireSharedArtist)
    }

    /** Whether [format] ranks above [current]; anything beats nothing. */
    fun isBetter(format: StreamFormat, current: StreamFormat?): Boolean =
        current == null || byQuality.compare(format, current) > 0

    /** The non-YouTube sources in [active] ranked above [youtubeId]; all of them without it. */
    fun rankedAbove(youtubeId: String, active: List<MusicSource>): List<MusicSource> =
        active.takeWhile { it.configId != youtubeId }.filter { it.kind != SourceKind.YOUTUBE }

    /** A download stream from the other sources; null leaves the download to YouTube. */
    suspend fun forDownload(target: TrackMatcher.Target, request: StreamRequest): SourceStream? =
        coroutineScope { matchBestForDownload(target, request) }

    /** Only the lossless quality asks for lossless; below the top lossy tier sources are not asked. */
    fun requestForDownload(quality: DownloadQuality): StreamRequest = when {
        quality.keepsLossless -> StreamRequest.Lossless
        quality.maxKbps >= DownloadQuality.HIGH.maxKbps -> StreamRequest.Best
        else -> StreamRequest.Capped(quality.maxKbps)
    }

    fun beatsYouTubeAac(format: StreamFormat): Boolean =
        format.isLossless == true || format.isDolbyAtmos || (format.bitrateKbps ?: 0) > YOUTUBE_AAC_KBPS

    /** At play time: the first acceptable stream of a source ranked above YouTube. */
    suspend fun substituteForYouTube(target: TrackMatcher.Target): SourceStream? = substitute(target, waitForAll = false)

    /** Ahead of play there is time to hear every source out and take the best. */
    suspend fun prefetchSubstitute(target: TrackMatcher.Target): SourceStream? = substitute(target, waitForAll = true)

    // A substitute must share an artist; a video's length differs from the track's, so it is
    // held to the loose tolerance.
    private suspend fun substitute(target: TrackMatcher.Target, waitForAll: Boolean): SourceStream? {
        if (target.title.isBlank()) return null
        val active = SourceRegistry.activeForPlayback()
        val above = rankedAbove(active.firstOrNull { it.kind == SourceKind.YOUTUBE }?.configId ?: "", active)
        if (above.isEmpty()) return null
        val strict = !target.isVideo && target.durationSec != null
        return bestAcross(above, target, StreamRequest.Best, waitForAll, strict, requireSharedArtist = true)?.second
    }

    /**
     * The track a playback URI names in its query: `title`, `artist`, `duration` (seconds),
     * `album`, `explicit` and `video` ("1" for true). Null without a title.
     */
    fun targetIn(uri: Uri): TrackMatcher.Target? {
        val title = uri.getQueryParameter("title") ?: return null
        return TrackMatcher.Target(
            title = title,
            artist = uri.getQueryParameter("artist").orEmpty(),
            durationSec = uri.getQueryParameter("duration")?.toIntOrNull(),
            album = uri.getQueryParameter("album"),
            explicit = uri.getQueryParameter("explicit") == "1",
            isVideo = uri.getQueryParameter("video") == "1",
        )
    }

    /** The stream of a track a source's search named, by its [SourceRegistry.trackKey]. */
    suspend fun pinnedStream(videoId: String, request: StreamRequest = StreamRequest.Best): SourceStream? {
        val (configId, trackId) = SourceRegistry.parseTrackKey(videoId) ?: return null
        val source = SourceRegistry.activeForPlayback().firstOrNull { it.configId == configId } ?: return null
        return resolvePinned(source, trackId, request)
    }
}
