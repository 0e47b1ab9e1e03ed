package com.music.bitchord.playback

import android.net.Uri
import kotlinx.coroutines.delay

/**
 * If this coroutine is cancelled during the 350 ms wait, the rendition is kept.
 */
internal suspend fun upgradeDiscardWatcher(uri: Uri) {
    // Wait briefly before discarding the rendition.
    delay(350)
    AudioCache.discardRendition(uri)
}
