package com.music.bitchord.data

import com.music.bitchord.data.model.HomeShelf

/** Fetches one library shelf, fully paged – empty-safe on failure. */
internal suspend fun loadShelf(title: String, browseId: String): HomeShelf {
    // Any failure yields an empty shelf, which loadLibraryPage then drops.
    val items = runCatching { YtMusicRepository.libraryItemsPaged(browseId) }.getOrElse { emptyList() }
    return HomeShelf(title, items)
}
