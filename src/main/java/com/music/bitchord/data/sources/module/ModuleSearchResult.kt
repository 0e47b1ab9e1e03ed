package com.music.bitchord.data.sources.module

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.TrackMatcher
import kotlinx.serialization.Serializable

/** One track of a module's (or an addon's) search answer; [duration] in seconds. */
@Serializable
data class ModuleSearchResult(
    val id: String,
    val title: String,
    val artist: String = "",
    val album: String? = null,
    val duration: Int? = null,
    val artwork: String? = null,
    /** e.g. "LOSSLESS", kept as the song's source quality. */
    val quality: String? = null,
) {
    fun toSong(videoId: String) = Song(
        videoId = videoId,
        title = title,
        artist = artist,
        thumbnailUrl = artwork,
        durationText = duration?.let(TrackMatcher::textOf),
        albumName = album,
        sourceQuality = quality,
    )
}
