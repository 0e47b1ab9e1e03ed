package com.music.bitchord.data.model

/** One mood or genre of Explore, opened by [browseId] with [params]; [artwork] loads later. */
data class MoodGenre(
    val title: String,
    val browseId: String,
    val params: String?,
    val artwork: String? = null,
)
