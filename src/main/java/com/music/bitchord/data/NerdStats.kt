package com.music.bitchord.data

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Playback numbers for the curious, shown with a track's log. For now that is the race for a
 * lossless copy of a playing track: when it started and how long it took.
 */
object NerdStats {
    data class Stats(
        /** The track whose lossless race the marks below belong to. */
        val raceMediaId: String? = null,
        val raceRunning: Boolean = false,
        val raceStartedAt: Long? = null,
        val raceTookMs: Long? = null,
    )

    private val _current = MutableStateFlow(Stats())
    val current: StateFlow<Stats> = _current.asStateFlow()

    fun onLosslessRaceStart(mediaId: String) {
        _current.value = Stats(mediaId, raceRunning = true, raceStartedAt = SystemClock.elapsedRealtime())
    }

    /** An end without a start for the same track (the lookup ran unmarked) records no duration. */
    fun onLosslessRaceEnd(mediaId: String) {
        _current.update { stats ->
            val started = stats.raceStartedAt.takeIf { stats.raceMediaId == mediaId && stats.raceRunning }
            Stats(mediaId, raceRunning = false, raceStartedAt = started, raceTookMs = started?.let { SystemClock.elapsedRealtime() - it })
        }
    }
}
