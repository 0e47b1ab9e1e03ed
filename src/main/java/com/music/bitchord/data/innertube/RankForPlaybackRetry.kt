package com.music.bitchord.data.innertube

import kotlinx.serialization.json.JsonObject

/**
 * Same delegation as RankForPlaybackFirstTry, also to rankForPlayback.
 */
internal class RankForPlaybackRetry : (JsonObject) -> List<StreamResolver.Audio> {
    override fun invoke(res: JsonObject): List<StreamResolver.Audio> =
        StreamResolver.rankForPlayback(res)
}
