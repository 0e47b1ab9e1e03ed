package com.music.bitchord.data.model

/**
 * What a song's menu offers: its like status, and the feedback token that adds it to or
 * removes it from the library ([inLibrary] says which).
 */
data class SongMenu(
    val videoId: String,
    val likeStatus: LikeStatus?,
    val inLibrary: Boolean = false,
    val libraryToken: String? = null,
)
