package com.music.bitchord.playback

/**
 * The result is discarded; this is called only for its caching side effect.
 */
internal suspend fun PlaybackService.warmLibraryRoot() {
    try {
        cachedHomeFeed()
    } catch (e: Exception) {
        // Prefetch only; failures are ignored.
    }
}
