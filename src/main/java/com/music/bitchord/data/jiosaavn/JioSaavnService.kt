package com.music.bitchord.data.jiosaavn

/**
 * Stable sort, so explicit songs come first and each group keeps its original order.
 */
internal fun prioritizeExplicit(songs: List<RawSongItem>): List<RawSongItem> {
    // Prioritize explicit versions.
    return songs.sortedByDescending { it.isExplicit }
}
