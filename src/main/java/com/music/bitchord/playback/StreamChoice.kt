package com.music.bitchord.playback

import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.sources.SourceStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Streams picked for a video ahead of its play (a matched substitute from a source ranked above
 * YouTube); the service plays a remembered one instead of looking again.
 */
object StreamChoice {
    private val chosen = ConcurrentHashMap<String, SourceStream>()

    /** [verified]: the substitute was matched to the track, not merely named by a source. */
    fun remember(videoId: String, stream: SourceStream, verified: Boolean) {
        chosen[videoId] = stream
        TrackLog.d("BitChord", "remembered ${stream.format.summary} for play (verified: $verified)", videoId)
    }

    fun recall(videoId: String): SourceStream? = chosen[videoId]
}
