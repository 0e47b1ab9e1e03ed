/*
 * Follows continuation tokens from YtMusicRepository.moreSongs and, after each page, finds the
 * detail entry by browseId in _detailStack and replaces it with a copy that has the new songs and
 * suggestions appended. The loop stops when the token runs out, a fetch fails, the entry is gone
 * or not loaded as Success, or a page adds nothing. The counter starts at 1 and the loop exits at
 * 10, so pages reaches 2 through 10 across nine fetches.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UiState

// Follows up to nine continuation pages, merging unseen songs and suggestions into the matching detail page.
internal suspend fun MainViewModel.fillIn(token: String?, artworkFallback: String?, browseId: String) {
    var continuation = token
    var pages = 1
    while (continuation != null && pages < 10) {
        pages += 1
        val page = YtMusicRepository.moreSongs(continuation).getOrNull() ?: return
        // The stack is re-read after each suspending fetch so that the write below starts from the
        // current list.
        val stack = _detailStack.value
        val detailIndex = stack.indexOfFirst { it.browseId == browseId }
        if (detailIndex < 0) return
        val current = stack[detailIndex]
        val currentSongs = (current.songs as? UiState.Success)?.data ?: return
        val existingSongIds = currentSongs.mapTo(HashSet()) { it.videoId }
        // HashSet.add returns false for ids already seen, which drops repeats within the page too
        // and leaves the set holding every song id for the suggestion filter.
        val addedSongs = page.songs
            .filter { song -> existingSongIds.add(song.videoId) }
            .withArtwork(artworkFallback)
        val existingSuggestionIds = current.suggestedSongs.mapTo(HashSet()) { it.videoId }
        val addedSuggestions = page.suggested
            .filter { song ->
                song.videoId !in existingSongIds &&
                    existingSuggestionIds.add(song.videoId)
            }
            .withArtwork(artworkFallback)
        // A page that adds nothing ends the loop even if it carried a continuation.
        if (addedSongs.isEmpty() && addedSuggestions.isEmpty()) return
        _detailStack.value = stack.toMutableList().also {
            it[detailIndex] = current.copy(
                songs = UiState.Success(currentSongs + addedSongs),
                suggestedSongs = current.suggestedSongs + addedSuggestions,
            )
        }
        continuation = page.continuation
    }
}
