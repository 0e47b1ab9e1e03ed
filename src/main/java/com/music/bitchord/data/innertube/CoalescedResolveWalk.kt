package com.music.bitchord.data.innertube

/** Resolves [videoId] without the cache, on behalf of a coalesced request. */
internal suspend fun coalescedResolveWalk(videoId: String): StreamResolver.Stream =
    StreamResolver.resolveUncached(videoId)
