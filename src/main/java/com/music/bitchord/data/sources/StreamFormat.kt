package com.music.bitchord.data.sources

/**
 * What a stream carries. [isLossless] is null when the codec is not known; it follows from the
 * codec unless the source says otherwise.
 */
data class StreamFormat(
    val codec: String = "",
    val bitrateKbps: Int? = null,
    val sampleRateHz: Int? = null,
    val bitDepth: Int? = null,
    val isLossless: Boolean? = codec.takeIf { it.isNotBlank() }?.let { it.lowercase() in LOSSLESS_CODECS },
    val isDolbyAtmos: Boolean = false,
) {
    /** e.g. "FLAC 24-bit 96 kHz" or "AAC 320 kbps", for logs and the track log. */
    val summary: String
        get() = listOfNotNull(
            codec.uppercase().ifBlank { "unknown codec" },
            bitDepth?.let { "$it-bit" },
            sampleRateHz?.let { "${it / 1000.0}".removeSuffix(".0") + " kHz" },
            bitrateKbps?.let { "$it kbps" },
            "Dolby Atmos".takeIf { isDolbyAtmos },
        ).joinToString(" ")

    companion object {
        private val LOSSLESS_CODECS = setOf("flac", "x-flac", "alac", "wav", "aiff", "pcm")
    }
}
