package com.music.bitchord.data.sources.addon

/**
 * Detected format of an addon source.
 */
sealed interface DetectedFormat {
    /** A single addon manifest together with its base URL. */
    data class Addon(val manifest: AddonManifest, val baseUrl: String) : DetectedFormat

    /** A module index with the number of modules it lists and its URL. */
    data class ModuleIndex(val moduleCount: Int, val url: String) : DetectedFormat

    /** Unrecognised or unsupported. */
    data class Unsupported(val reason: String) : DetectedFormat
}
