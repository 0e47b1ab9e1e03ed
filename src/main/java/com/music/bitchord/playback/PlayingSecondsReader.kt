package com.music.bitchord.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Polls the player on the main thread until the duration of the given
 * track is known, and returns it in seconds.
 */
internal class PlayingSecondsReader(
    private val service: PlaybackService,
    private val mediaId: String,
) {
    suspend fun run(): Int {
        var ms = 0L
        // Retries every 200 ms, without limit, while the player is missing, on another track or
        // without a positive duration.
        while (ms <= 0L) {
            ms = withContext(Dispatchers.Main) {
                val p = service.player ?: return@withContext 0L
                if (p.currentMediaItem?.mediaId != mediaId) 0L else p.duration
            }
            if (ms <= 0L) delay(200)
        }
        // Truncates, so 185900 ms gives 185.
        return (ms / 1000).toInt()
    }
}
