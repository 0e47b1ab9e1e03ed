/*
 * Asks the source resolver for a stream that matches the track at the given quality. Any failure
 * other than cancellation is logged and returns null, and the caller's timeout flag is cleared
 * afterward either way.
 */
package com.music.bitchord.download

import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.DownloadQuality
import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.TrackMatcher
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

// Looks the track up at the alternative sources; a failed lookup is logged and yields null.
internal suspend fun lookupStream(
    track: Song,
    quality: DownloadQuality,
    timedOut: Ref.BooleanRef,
): SourceStream? {
    val stream =
        try {
            SourceResolver.forDownload(
                TrackMatcher.targetOf(track),
                SourceResolver.requestForDownload(quality),
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the coroutine rather than counting as a failed
            // lookup.
            throw e
        } catch (e: Exception) {
            DebugLog.w("BitChord", "source lookup failed for ${track.videoId}: ${e.message}")
            null
        }
    timedOut.element = false
    return stream
}
