package com.music.bitchord.data.innertube

import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.settings.AppSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reports the app's own playback to YouTube so it shows up in the signed-in
 * user's watch history.
 *
 *   - [onPlaying] (a valid video id on a signed-in session): ping the player's
 *     playback URL once to create the history entry for the clip and remember
 *     the returned playback tracking URLs.
 *   - [onProgress] (every player tick): send the atr ping once per session and
 *     report the accumulated watch time to the watchtime URL, batched to one
 *     ping per ~30s of play.
 *   - [onTrackChanged] / [onPlaybackFinished]: send one final watchtime ping.
 *
 * Each play attempt gets its own CPN (client playback nonce).
 *
 * Everything is best-effort and never surfaces to the user: when a request
 * fails the audio keeps playing and the failure is only logged.
 */
object PlaybackTracker {
    private const val TAG = "BitChord"

    /** Report to the watchtime endpoint every this many seconds of play. */
    private const val REPORT_INTERVAL_SECONDS = 30L

    /**
     * Opening a history entry runs detached and is retried a few times, e.g.
     * while the signature timestamp is not known yet.
     */
    private const val OPEN_ATTEMPTS = 3
    private const val OPEN_RETRY_DELAY_MS = 2000L

    /** A playback id (watch history entry) opened for the video, with its progress. */
    private class Session(
        val videoId: String,
        val cpn: String,
        val tracking: Innertube.PlaybackTracking,
    ) {
        /** Playback seconds already reported to the watchtime endpoint. */
        var reportedSeconds: Long = 0

        /**
         * Highest position a watchtime ping has been started for, even before
         * [reportedSeconds] is updated, so further ticks don't fire duplicate
         * pings for the same interval.
         */
        var flushingTo: Long = 0

        /** The atr ping fires once per session, after the tracking's atr delay. */
        var atrSent: Boolean = false
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** The open play attempt, if any (the history entry already exists). */
    @Volatile private var session: Session? = null

    /**
     * Video id whose play attempt is in flight while no [session] exists yet.
     * Without it a further tick before the first attempt lands would start a
     * second attempt: two history entries, each with its own CPN.
     */
    @Volatile internal var opening: String? = null

    private val _registeredPlays = MutableStateFlow(0)

    /** How many plays this app has registered in YouTube watch history. */
    val registeredPlays: StateFlow<Int> = _registeredPlays.asStateFlow()

    /** Serializes opening plays and watchtime pings. */
    private val lock = Mutex()

    /** A track started playing: make sure a history entry exists for it. */
    fun onPlaying(videoId: String) {
        if (!videoId.matches(VIDEO_ID)) return
        // Not signed in: nothing ever registers, so skip the config fetch too.
        if (Innertube.cookie == null) return
        // Skip while the metered-connection setting has no value.
        if (AppSettings.meteredConnection.value == null) return
        // An attempt for this track is already in flight, or its session is open.
        if (session?.videoId == videoId || opening == videoId) return
        // Set synchronously, before the coroutine starts, so a tick arriving right after already
        // sees the attempt.
        opening = videoId
        // Clears `opening` once the attempt ends, unless another track took over.
        scope.launch(TrackLog.about(videoId)) {
            try {
                openWithRetries(videoId)
            } finally {
                // Only clears its own marker; a newer onPlaying may already have replaced it with
                // another video id.
                if (opening == videoId) opening = null
            }
        }
    }

    /** The current track ended or was replaced: flush its final progress. */
    fun onTrackChanged(positionSeconds: Long) {
        val ended = session ?: return
        // Cleared synchronously before launching, so later ticks for the ended track find no
        // session, and only the first of these calls sends a final ping.
        session = null
        scope.launch(TrackLog.about(ended.videoId)) {
            try {
                flush(ended, positionSeconds, final = true)
            } catch (e: Throwable) {
                TrackLog.w(TAG, "final watchtime ping failed for ${ended.videoId}: ${e.message}")
            }
        }
    }

    /** Playback finished: flush the final progress of the session. */
    fun onPlaybackFinished(positionSeconds: Long) {
        val ended = session ?: return
        session = null
        scope.launch(TrackLog.about(ended.videoId)) {
            // NonCancellable lets the closing ping run to completion even if this coroutine is
            // cancelled.
            withContext(NonCancellable) {
                try {
                    flush(ended, positionSeconds, final = true)
                } catch (e: Throwable) {
                    TrackLog.w(TAG, "closing watchtime ping failed for ${ended.videoId}: ${e.message}")
                }
            }
        }
    }

    /** Player tick: report watchtime once the play has been held long enough. */
    fun onProgress(
        videoId: String,
        positionSeconds: Long,
    ) {
        val active = session ?: return
        // Ticks carrying another video id are ignored.
        if (active.videoId != videoId) return
        // atr ping once per session, after the tracking's atr delay.
        if (!active.atrSent && positionSeconds >= active.tracking.atrAfterSeconds) {
            // Marked before the ping is launched, so a failed atr ping is not retried.
            active.atrSent = true
            active.tracking.atrUrl?.let { url ->
                scope.launch(TrackLog.about(videoId)) {
                    try {
                        Innertube.pingAtr(url, active.cpn)
                    } catch (e: Throwable) {
                        TrackLog.w(TAG, "atr ping failed for $videoId: ${e.message}")
                    }
                }
            }
        }
        // Batch by REPORT_INTERVAL_SECONDS of advance over what has been reported
        // OR is already in flight (see [Session.flushingTo]).
        if (positionSeconds - maxOf(active.reportedSeconds, active.flushingTo) < REPORT_INTERVAL_SECONDS) {
            return
        }
        scope.launch(TrackLog.about(videoId)) {
            try {
                flush(active, positionSeconds)
            } catch (e: Throwable) {
                TrackLog.w(TAG, "watchtime ping failed for $videoId: ${e.message}")
            }
        }
    }

    /**
     * Retry loop wrapper around [open]. Stops as soon as [opening] no longer
     * names this video; failures are only logged, cancellation is passed on.
     */
    private suspend fun openWithRetries(videoId: String) {
        repeat(OPEN_ATTEMPTS) { attempt ->
            if (opening != videoId) return
            val registered =
                try {
                    open(videoId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    TrackLog.w(TAG, "history registration failed for $videoId (attempt ${attempt + 1}/$OPEN_ATTEMPTS): ${e.message}")
                    false
                }
            if (registered) return
            // No delay after the last attempt.
            if (attempt < OPEN_ATTEMPTS - 1) delay(OPEN_RETRY_DELAY_MS)
        }
    }

    /** Fetches the playback ping target and opens the play (false means retry). */
    private suspend fun open(videoId: String): Boolean {
        // Held across network calls, so opening a play and sending watchtime pings never overlap.
        lock.withLock {
            val sts = StreamResolver.signatureTimestamp(videoId)
            if (sts == null) {
                // No signature timestamp yet: retry shortly.
                TrackLog.w(TAG, "no signature timestamp yet; retrying history for $videoId")
                return false
            }
            val tracking = Innertube.playbackTracking(videoId, sts)
            if (tracking == null) {
                TrackLog.d(TAG, "no playback tracking for $videoId (guest, or the player declined)")
                // Returning true stops the retries, leaving no session, so later ticks report
                // nothing for this track.
                return true // definitive answer: nothing to retry
            }
            val fresh = Session(videoId, Innertube.newCpn(), tracking)
            val httpCode = Innertube.pingPlayback(tracking.playbackUrl, fresh.cpn)
            // Assigned only after the playback ping returns; if the ping throws, no session exists
            // and the retry loop tries again.
            session = fresh
            _registeredPlays.value = _registeredPlays.value + 1
            TrackLog.d(TAG, "history entry created for $videoId (HTTP $httpCode)")
            return true
        }
    }

    private suspend fun flush(
        target: Session,
        positionSeconds: Long,
        final: Boolean = false,
    ) {
        // Without a watchtime URL nothing is reported and flushingTo stays unchanged.
        val url = target.tracking.watchtimeUrl ?: return
        // The final ping goes out even at an unchanged position; other pings
        // only when the position moved past what has been reported.
        if (!final && positionSeconds <= target.reportedSeconds) return
        // Recorded before waiting on the lock so ticks arriving while this ping is queued or in
        // flight already see the position and don't launch a duplicate ping for the same interval.
        target.flushingTo = maxOf(target.flushingTo, positionSeconds)
        lock.withLock {
            val httpCode = Innertube.pingWatchtime(url, target.cpn, positionSeconds, final)
            // maxOf keeps reportedSeconds from moving backwards when a ping for a smaller position
            // finishes after one for a larger position.
            target.reportedSeconds = maxOf(target.reportedSeconds, positionSeconds)
            TrackLog.d(TAG, "watchtime ${positionSeconds}s reported for ${target.videoId}${if (final) " (final)" else ""} (HTTP $httpCode)")
        }
    }

    /**
     * matches() requires the whole string to be exactly 11 of these characters.
     */
    private val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")
}
