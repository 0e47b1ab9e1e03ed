/*
 * Function object that passes a JSON response straight to StreamResolver.rankForPlayback.
 */
package com.music.bitchord.data.innertube

import kotlinx.serialization.json.JsonObject

internal class RankForPlaybackFirstTry : (JsonObject) -> List<StreamResolver.Audio> {
    override fun invoke(res: JsonObject): List<StreamResolver.Audio> =
        StreamResolver.rankForPlayback(res)
}
