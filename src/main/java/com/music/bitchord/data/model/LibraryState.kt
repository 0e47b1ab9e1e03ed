package com.music.bitchord.data.model

/** Whether the album or playlist [playlistId] is saved to the user's library. */
data class LibraryState(
    val playlistId: String,
    val saved: Boolean,
)
