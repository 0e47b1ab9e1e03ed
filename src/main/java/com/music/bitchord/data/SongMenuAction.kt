/*
 * Builds a song's menu by parsing the Innertube.next response for its video id.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.SongMenu

class SongMenuAction(private val videoId: String) {
    /**
     * A null parse turns into an IllegalStateException naming the video id, so no null reaches
     * callers.
     */
    suspend operator fun invoke(): SongMenu =
        InnertubeParser.parseSongMenu(Innertube.next(videoId), videoId)
            ?: error("no menu for $videoId")
}
