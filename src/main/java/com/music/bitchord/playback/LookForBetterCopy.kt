package com.music.bitchord.playback

import android.net.Uri
import com.music.bitchord.data.NerdStats
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.sources.SourceStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Swaps a better copy of [mediaId] into playback: the [shelved] one if it is
 * already known, otherwise one looked up after the cached track is adopted.
 * [com.music.bitchord.data.NerdStats.onLosslessRaceEnd] is recorded whenever
 * a swap is attempted, whether it succeeds or throws.
 */
internal class LookForBetterCopy(private val shelved: SourceStream?, private val mediaId: String, private val service: PlaybackService, private val uri: Uri?) {
    /**
     * Returns without a lookup when a shelved copy exists, so only one swap runs per call.
     */
    suspend operator fun invoke() {
        if (shelved != null) {
            TrackLog.d("BitChord", "re-offering the upgrade already proved for $mediaId")
            NerdStats.onLosslessRaceStart(mediaId)
            try {
                service.swapIn(mediaId, shelved)
            } finally {
                NerdStats.onLosslessRaceEnd(mediaId)
            }
            return
        }
        // If this passes 8 seconds it becomes null, and null is passed on as the play time.
        val playingForSeconds = withTimeoutOrNull(8_000) { playingSeconds(service, mediaId) }
        // While an upgrade is pending, adoption is skipped; otherwise a missing uri or failed
        // adoption ends the call.
        if (!QualityUpgrade.isPending(mediaId)) {
            if (uri == null) return
            if (!service.adoptCachedTrack(mediaId, uri, playingForSeconds)) return
        }
        // The lookup runs on the IO dispatcher; the swap itself does not.
        val upgrade = withContext(Dispatchers.IO) { better(mediaId, playingForSeconds) }
            ?: return
        // The race end is recorded even if swapIn throws.
        try {
            service.swapIn(mediaId, upgrade)
        } finally {
            NerdStats.onLosslessRaceEnd(mediaId)
        }
    }
}
