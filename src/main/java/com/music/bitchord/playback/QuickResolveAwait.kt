package com.music.bitchord.playback

import com.music.bitchord.data.sources.SourceStream

import kotlinx.coroutines.Deferred

/** Waits for the lookup only when the quick resolve failed. */
internal suspend fun quickResolveAwait(
    resolved: Result<SourceStream>,
    lookup: Deferred<SourceStream>,
): SourceStream? =
    if (resolved.isFailure) lookup.await() else null
