package com.music.bitchord.data.sources

/** A pinned source's answer for its own track. */
internal suspend fun resolvePinned(
    pinned: MusicSource,
    trackId: String,
    request: StreamRequest,
): SourceStream? = pinned.stream(trackId, request)
