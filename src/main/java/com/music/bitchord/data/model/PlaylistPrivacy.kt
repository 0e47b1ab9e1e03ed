package com.music.bitchord.data.model

/** Who can see a new playlist; the names are innertube's `privacyStatus` values. */
enum class PlaylistPrivacy {
    PUBLIC,
    UNLISTED,
    PRIVATE,
}
