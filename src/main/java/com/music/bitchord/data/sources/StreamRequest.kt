package com.music.bitchord.data.sources

/** What a stream is asked to be; [wire] is how addons and modules are told. */
sealed interface StreamRequest {
    val wire: String

    /** The best the source has, lossless included. */
    data object Best : StreamRequest {
        override val wire = "best"
    }

    data object Lossless : StreamRequest {
        override val wire = "lossless"
    }

    /** Lossy, at or under [maxKbps]. */
    data class Capped(val maxKbps: Int) : StreamRequest {
        override val wire get() = "$maxKbps"
    }
}
