/*
 * Handles a failed playback: cached audio for the URI is discarded on the IO dispatcher, then the
 * track is re-prepared or skipped with a reason from skipReason.
 */
package com.music.bitchord.playback

import android.net.Uri
import androidx.media3.common.PlaybackException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// After a short pause, either retry the current track or skip it with a
// reason.
internal suspend fun PlaybackService.recoverFrom(
    uri: Uri?,
    givingUp: Boolean,
    verdict: String,
    error: PlaybackException?,
    neverStarted: Boolean,
    attempts: Int,
    mediaId: String,
    position: Long,
) {
    delay(350)
    // A null uri skips the discard.
    uri?.let { withContext(Dispatchers.IO) { AudioCache.discard(it) } }
    if (!givingUp) {
        retryPlayback(mediaId, position)
        return
    }
    // If skipReason yields null, the track is neither retried nor skipped.
    val giveUpReason = skipReason(verdict, error, neverStarted, attempts) ?: return
    // skipPlayback runs on Main, where the player is used.
    withContext(Dispatchers.Main) { skipPlayback(mediaId, giveUpReason) }
}
