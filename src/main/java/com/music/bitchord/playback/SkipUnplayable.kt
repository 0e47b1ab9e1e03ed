package com.music.bitchord.playback

/**
 * Skip past [mediaId], which could not be played for [reason].
 */
internal suspend fun PlaybackService.skipUnplayable(mediaId: String, reason: String) {
    skipPastUnplayable(mediaId, reason)
}
