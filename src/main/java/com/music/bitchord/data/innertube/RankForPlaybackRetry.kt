package com.music.bitchord.data.innertube

import kotlinx.serialization.json.JsonObject

/**
 * Same delegation as ResolveUncachedRankForPlayback1, also to rankForPlayback.
 */
internal class ResolveUncachedRankForPlayback2 : (JsonObject) -> List<StreamResolver.Audio> {
    override fun invoke(res: JsonObject): List<StreamResolver.Audio> =
        StreamResolver.rankForPlayback(res)
}
