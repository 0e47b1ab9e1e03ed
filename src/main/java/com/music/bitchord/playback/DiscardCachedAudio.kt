package com.music.bitchord.playback

import android.net.Uri

/**
 * Remove the cached audio entry for [uri].
 */
internal suspend fun discardCachedAudio(uri: Uri) {
    AudioCache.discard(uri)
}
