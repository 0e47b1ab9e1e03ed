/*
 * Sends a like or dislike for a track and does nothing more on success. On failure it restores the
 * previous like state, rebuilds the notification buttons and logs a warning.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.LikeState
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.LikeStatus

/** Rates the track and rolls the like state back if the request fails. */
internal suspend fun toggleFavoriteFromNotificationAction(
    videoId: String,
    target: LikeStatus,
    previous: LikeStatus,
    svc: PlaybackService,
) {
    val result = YtMusicRepository.rate(videoId, target)
    result.exceptionOrNull()?.let { t ->
        LikeState.set(videoId, previous)
        // This runs after the rollback, so the buttons are built from the restored state. There is
        // no layout update when no session exists.
        svc.mediaSession?.setCustomLayout(svc.notificationButtons())
        TrackLog.w("BitChord", "notification favorite failed: ${t.message}", videoId)
    }
}
