/*
 * Passes the song id and like status to Innertube.rate unchanged and returns nothing.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.LikeStatus

/** Like/dislike a song. */
suspend fun rate(videoId: String, status: LikeStatus) {
    Innertube.rate(videoId, status)
}
