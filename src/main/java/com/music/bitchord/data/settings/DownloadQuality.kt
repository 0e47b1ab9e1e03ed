package com.music.bitchord.data.settings

/**
 * How good a downloaded copy should be: YouTube streams are picked at or under [maxKbps], and
 * only [keepsLossless] asks the music sources for a lossless copy and keeps one already saved.
 */
enum class DownloadQuality(
    val label: String,
    val maxKbps: Int,
    val keepsLossless: Boolean,
) {
    LOW("Low", 70, keepsLossless = false),
    NORMAL("Normal", 130, keepsLossless = false),
    HIGH("High", 320, keepsLossless = false),
    LOSSLESS("Lossless", 320, keepsLossless = true),
}
