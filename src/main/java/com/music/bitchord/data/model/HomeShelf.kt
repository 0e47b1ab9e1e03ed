package com.music.bitchord.data.model

/** A titled row of cards, on Home or in the Library. */
data class HomeShelf(
    val title: String,
    val items: List<ShelfItem>,
)
