package com.music.bitchord.playback

import android.net.Uri

/**
 * Warm the first MiB of the upgraded rendition. A rendition that is not
 * already filled has its URL-keyed blob discarded first.
 */
internal suspend fun warmUpgradedAudition(
  renditionAlreadyFilled: Boolean,
  upgradedUri: String,
) {
  // Discarding must come before warming, or it would drop the range just warmed.
  if (!renditionAlreadyFilled) {
    AudioCache.discardRendition(Uri.parse(upgradedUri))
  }
  AudioCache.warmRange(Uri.parse(upgradedUri), 0L, 1048576L)
}
