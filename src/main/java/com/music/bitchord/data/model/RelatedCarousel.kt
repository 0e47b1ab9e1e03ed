package com.music.bitchord.data.model

/** A titled carousel on an artist page (albums, singles, related artists, ...). */
data class RelatedCarousel(
    val title: String,
    val items: List<ShelfItem>,
)
