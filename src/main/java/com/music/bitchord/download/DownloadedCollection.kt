package com.music.bitchord.download

import com.music.bitchord.data.model.Song

/** A saved collection with the [songs] of it whose files are still there, for showing it. */
data class DownloadedCollection(
    val id: String,
    val title: String,
    val thumbnailUrl: String?,
    val songs: List<Song>,
)
