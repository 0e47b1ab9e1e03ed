package com.music.bitchord.data.sources

/**
 * A resolved stream: the URL the player/downloader fetches, plus the headers that fetch needs.
 */
data class SourceStream(
    val url: String,
    val format: StreamFormat = StreamFormat(),
    val headers: Map<String, String> = emptyMap(),
    /** True when the stream falls below what was requested. */
    val belowRequest: Boolean = false,
    /** The streamed file's length in seconds. Null when the source doesn't know. */
    val durationSec: Int? = null,
)
