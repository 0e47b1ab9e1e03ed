package com.music.bitchord.data.model

/**
 * One playable track, from YouTube Music, another music source, a download or the device.
 * [filePath] is the saved or local file it plays from; [setVideoId] is its entry id inside a
 * playlist, which removing it from that playlist needs.
 */
data class Song(
    val videoId: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String?,
    val durationText: String? = null,
    val albumName: String? = null,
    val isExplicit: Boolean = false,
    val isVideo: Boolean = false,
    val setVideoId: String? = null,
    /** The radio this track was queued under, shown with the queue. */
    val radioName: String? = null,
    /** True for the audio version swapped in for a video. */
    val isConverted: Boolean = false,
    /** Quality tier a music source gave this track, e.g. "LOSSLESS". */
    val sourceQuality: String? = null,
    val filePath: String? = null,
    val downloadFormat: String? = null,
    /** Queued by autoplay or a radio rather than by the listener. */
    val fromAutoplay: Boolean = false,
) {
    /** The local file this song plays from (a download or device audio), or null when streamed. */
    val localUri: String? get() = filePath
}
