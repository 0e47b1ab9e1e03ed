package com.music.bitchord.download

import com.music.bitchord.data.sources.StreamFormat

/** A short label for how a codec should appear on a download badge, or null to show nothing. */
private fun StreamFormat.downloadBadge(): String? = when {
    // Checked first: a Dolby Atmos stream shows DOLBY whatever its codec.
    isDolbyAtmos -> "DOLBY"
    codec.equals("flac", ignoreCase = true) || codec.equals("x-flac", ignoreCase = true) -> "FLAC"
    else -> null
}
