package com.music.bitchord.data.model

/** A card on a shelf: a song when [videoId] is set, otherwise a page opened by [browseId]. */
data class ShelfItem(
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val videoId: String?,
    val browseId: String?,
)
