package com.music.bitchord.data.sources

/**
 * The kinds of music source the app can talk to. [needsServer] decides whether a config is
 * complete without an address; [canServeLossless] whether the kind is asked for lossless copies.
 */
enum class SourceKind(
    val label: String,
    val needsServer: Boolean,
    val canServeLossless: Boolean,
) {
    YOUTUBE("YouTube Music", needsServer = false, canServeLossless = false),
    ADDON("Addon", needsServer = true, canServeLossless = true),
    MODULE("Module", needsServer = true, canServeLossless = true),
    JIOSAAVN("JioSaavn", needsServer = false, canServeLossless = false),
}
