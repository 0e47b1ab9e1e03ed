package com.music.bitchord.playback.smart

/** Where automix analysis finds a track's audio: the head of its Opus stream, kept in the audio cache. */
object AutomixAnalysisSource {
    /** The cache key of [videoId]'s analysis head. */
    fun opusUri(videoId: String): String = "bitchord://analysis/$videoId"
}
