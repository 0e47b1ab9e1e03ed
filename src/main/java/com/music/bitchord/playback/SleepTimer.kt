package com.music.bitchord.playback

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The sleep timer: the playback service pauses at [deadline] and turns the timer off. */
object SleepTimer {
    private val _deadline = MutableStateFlow<Long?>(null)

    /** When playback pauses, on the [SystemClock.elapsedRealtime] clock; null while off. */
    val deadline: StateFlow<Long?> = _deadline.asStateFlow()

    fun start(durationMs: Long) {
        _deadline.value = SystemClock.elapsedRealtime() + durationMs
    }

    fun cancel() {
        _deadline.value = null
    }
}
