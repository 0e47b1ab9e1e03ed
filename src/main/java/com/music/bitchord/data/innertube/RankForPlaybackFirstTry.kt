package com.music.bitchord.data.innertube

import kotlinx.serialization.json.JsonObject

/**
 * Wraps rankForPlayback as a function over the player response JSON.
 */
internal class ResolveUncachedRankForPlayback1 : (JsonObject) -> List<StreamResolver.Audio> {
    override fun invoke(res: JsonObject): List<StreamResolver.Audio> =
        StreamResolver.rankForPlayback(res)
}
