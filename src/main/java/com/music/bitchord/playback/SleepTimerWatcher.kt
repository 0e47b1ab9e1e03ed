package com.music.bitchord.playback

import android.os.SystemClock
import kotlinx.coroutines.delay

internal suspend fun sleepTimerWatcher(service: PlaybackService, deadline: Long?) {
    deadline ?: return
    // The deadline is on the elapsedRealtime clock. If it has already passed, the player pauses at
    // once.
    val remaining = deadline - SystemClock.elapsedRealtime()
    if (remaining > 0) delay(remaining)
    // Only touch the player once the wait elapses (a cancelled wait skips
    // this).
    service.player?.pause()
    SleepTimer.cancel()
}
