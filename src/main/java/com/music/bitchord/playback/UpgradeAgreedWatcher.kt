/*
 * Polls the player every 200 ms until the same item's duration is known, then returns whether it
 * matches the earlier duration; a missing player, a skipped item or ended playback declines.
 */
package com.music.bitchord.playback

import androidx.media3.common.Player
import kotlinx.coroutines.delay
import kotlin.math.abs

internal suspend fun upgradeAgreedWatcher(
    service: PlaybackService,
    previousDuration: Long,
    mediaId: String,
): Boolean {
    while (true) {
        val player = service.player ?: return false
        // The user skipped away — decline.
        if (player.currentMediaItem?.mediaId != mediaId) return false
        val duration = player.duration
        // A difference of up to 3000 ms counts as a match: 180000 before and 182500 now differ by
        // 2500, so it agrees.
        if (duration > 0) return abs(duration - previousDuration) <= 3000L
        if (player.playbackState == Player.STATE_ENDED) return false
        delay(200)
    }
}
