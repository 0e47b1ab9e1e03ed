package com.music.bitchord.data.model

/** A playlist in the user's library. */
data class UserPlaylist(
    val playlistId: String,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
) {
    /** Playlists are browsed as `VL` + their id. */
    val browseId: String get() = "VL$playlistId"
}
