/*
 * Fetches the YouTube watch page through NewPipe's stream extractor and keeps progressive-HTTP
 * audio streams with non-blank URLs as (average bitrate, stream) pairs. The supplied selector then
 * chooses one, which becomes a StreamResolver.Stream.
 */
package com.music.bitchord.data.innertube

import android.os.SystemClock
import com.music.bitchord.data.TrackLog
import kotlin.Pair
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.DeliveryMethod

/** Runs NewPipe's extractor for [videoId] and lets [select] pick among its progressive audio streams. */
internal fun extractStreamSelect(videoId: String, select: (List<Pair<Int, AudioStream>>) -> AudioStream?): StreamResolver.Stream {
    // Taken before fetchPage, so the logged time includes the page fetch.
    val waitStart = SystemClock.elapsedRealtime()
    val info = ServiceList.YouTube.getStreamExtractor("https://www.youtube.com/watch?v=$videoId").apply { fetchPage() }
    // The selector may receive an empty list; a null result throws IllegalStateException.
    val chosen = select(
        info.audioStreams.filter { it.content.isNullOrBlank().not() && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
            .map { it.averageBitrate to it }
    ) ?: error("Track unavailable: no audio streams")
    TrackLog.d("BitChord", "NewPipe picked ${chosen.format?.name} @ ${chosen.averageBitrate}kbps" +
        " (extraction held the gate ${SystemClock.elapsedRealtime() - waitStart}ms)")
    return StreamResolver.Stream(chosen.content, chosen.averageBitrate, StreamResolver.getMime(chosen))
}
