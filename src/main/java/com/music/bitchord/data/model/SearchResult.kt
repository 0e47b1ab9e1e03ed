package com.music.bitchord.data.model

/** One row of search results: a playable track, or an album, artist or playlist to open. */
sealed interface SearchResult {
    data class Track(val song: Song) : SearchResult

    data class Browsable(val item: ShelfItem, val type: BrowseType) : SearchResult
}
