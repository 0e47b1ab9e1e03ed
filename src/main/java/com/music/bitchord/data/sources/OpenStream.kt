package com.music.bitchord.data.sources

/** Opens [source]'s stream for [trackId] at [request]. */
internal suspend fun openStream(
    source: MusicSource,
    trackId: String,
    request: StreamRequest,
): SourceStream? = source.stream(trackId, request)
