package com.music.bitchord.playback

import android.net.Uri

/** Pre-fetches the first 4 MiB of the upgraded stream. */
internal suspend fun swapInWarmRange(upgradedUri: String) {
    // 4_194_304 bytes is 4 × 1024 × 1024, read from offset 0.
    AudioCache.warmRange(
        Uri.parse(upgradedUri),
        0L,
        4_194_304L,
    )
}
