/*
 * Drops the cached rendition for the upgraded stream's URI.
 */
package com.music.bitchord.playback

import android.net.Uri

internal fun swapInDiscardRendition(upgradedUri: String) {
    AudioCache.discardRendition(Uri.parse(upgradedUri))
}
