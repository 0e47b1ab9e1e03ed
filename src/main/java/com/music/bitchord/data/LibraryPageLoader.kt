package com.music.bitchord.data

import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Fetches + parses the complete library page in one go (paged). */
internal suspend fun CoroutineScope.loadLibraryPage(): LibraryPage {
    // Every request starts before the first await, so all fetches run concurrently.
    val likedDeferred = async { loadLikedSongs() }
    val addedDeferred = async { loadAddedSongs() }
    val shelvesDeferred = YtMusicRepository.LIBRARY_FEEDS.map { (title, browseId) ->
        async { loadShelf(title, browseId) }
    }

    // Non-empty shelves, in feed order
    val shelves = shelvesDeferred.awaitAll().filter { it.items.isNotEmpty() }

    // Liked songs → full list + seed the like cache
    val liked = likedDeferred.await()

    // LibraryPage.songs is distinct from liked,
    // filtered client-side against likedIds.
    val likedIds: Set<String> = liked.mapTo(HashSet()) { it.videoId }
    // Seeded from the full liked list before the added songs are awaited.
    LikeState.seedLiked(likedIds)

    // Added songs → library songs, subtract liked songs
    val addedSongs: List<Song> = addedDeferred.await()
    // A song that is both added and liked is listed only under liked.
    val songs = addedSongs.filter { it.videoId !in likedIds }

    return LibraryPage(liked, songs, shelves)
}
