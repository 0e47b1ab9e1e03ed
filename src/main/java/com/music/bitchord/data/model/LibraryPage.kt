package com.music.bitchord.data.model

/** The Library: liked songs, the other added songs, and the library shelves. */
data class LibraryPage(
    val likedSongs: List<Song>,
    val songs: List<Song>,
    val shelves: List<HomeShelf>,
)
