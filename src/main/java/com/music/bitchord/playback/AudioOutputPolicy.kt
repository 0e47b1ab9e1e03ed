package com.music.bitchord.playback

/** Which decoders may feed float PCM to the audio sink. */
object AudioOutputPolicy {
    /**
     * Vendor FLAC decoders are not trusted with float output (some scale or clip it); only the
     * platform's software decoders are.
     */
    fun isUnsafeFloatFlacDecoder(name: String): Boolean =
        !name.startsWith("c2.android.") && !name.startsWith("OMX.google.")
}
