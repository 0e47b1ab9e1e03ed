package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song

/**
 * Items without a videoId are dropped, and a null excludeIds keeps the rest. Duplicates are not
 * removed here.
 */
internal fun List<ShelfItem>.toSongs(excludeIds: Set<String>? = null): List<Song> =
    mapNotNull { item ->
        val id = item.videoId ?: return@mapNotNull null
        if (excludeIds != null && id in excludeIds) return@mapNotNull null
        Song(id, item.title, item.subtitle, item.thumbnailUrl)
    }

suspend fun quickPicks(excludeSongIds: Set<String>): List<Song> {
    // A failed home fetch leaves no shelves; parsing errors still propagate.
    val homeRaw = runCatching { Innertube.browse("FEmusic_home") }.getOrNull()
    val homeShelves = homeRaw?.let { InnertubeParser.parseHome(it) } ?: emptyList()

    // Walk shelves to find the "Quick picks" row by its title.
    val quickPicksShelf = homeShelves.firstOrNull { shelf ->
        listOf("quick", "pick", "mix", "recommend").any { shelf.title.contains(it, ignoreCase = true) }
    }
    // If every song in the row is excluded, this is empty and the fallbacks run.
    val quickPicksSongs = quickPicksShelf?.items?.toSongs(excludeSongIds).orEmpty()
    if (quickPicksSongs.isNotEmpty()) return quickPicksSongs

    // Fallback: use all songs from non-history shelves of the home feed,
    // excluding the given song ids.
    val candidateShelves = if (homeShelves.size > 1) {
        homeShelves
            .drop(1) // skip the first shelf
            .filter { shelf ->
                listOf("recent", "history", "listen again").none { shelf.title.contains(it, ignoreCase = true) }
            }
    } else {
        // A lone shelf is kept whole, even if its title names history.
        homeShelves
    }
    val uniqueCandidates = candidateShelves
        .flatMap { shelf -> shelf.items.toSongs(excludeSongIds) }
        .distinctBy { it.videoId }
    if (uniqueCandidates.isNotEmpty()) return uniqueCandidates

    // Every home song, then the same without the excluded ids.
    val allHomeSongs = homeShelves.flatMap { shelf -> shelf.items.toSongs() }.distinctBy { it.videoId }
    // Reached when only the skipped or history shelves hold non-excluded songs.
    val uniqueAllHome = allHomeSongs.filter { it.videoId !in excludeSongIds }
    if (uniqueAllHome.isNotEmpty()) return uniqueAllHome

    // Last resort: explore page new releases, excluding the given song ids
    val explore = runCatching { YtMusicRepository.shelvesOf("FEmusic_new_releases") }.getOrDefault(emptyList())
    // A failed explore fetch counts as no songs.
    val exploreSongs = explore
        .flatMap { shelf -> shelf.items.toSongs(excludeSongIds) }
        .distinctBy { it.videoId }
    if (exploreSongs.isNotEmpty()) return exploreSongs

    // At this point home holds only excluded songs, so they are returned despite the exclusion.
    // Otherwise the result is empty.
    return allHomeSongs.ifEmpty { exploreSongs }
}
