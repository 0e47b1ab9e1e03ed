package com.music.bitchord.data.model

/** What kind of page a browse id opens. */
enum class BrowseType {
    ALBUM,
    ARTIST,
    PLAYLIST,
}
