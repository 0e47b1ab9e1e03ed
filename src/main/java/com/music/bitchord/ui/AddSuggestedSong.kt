package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

// --- Suggested songs ---

/** Add the tapped suggestion to the playlist, then drop it from the
 *  Suggested section of the matching open page. */
internal suspend fun addSuggestedSong(
    playlistId: String,
    song: Song,
    model: MainViewModel,
    browseId: String,
) {
    // On failure nothing local changes: the suggestion stays listed and Library is not marked
    // stale.
    YtMusicRepository.addToPlaylist(playlistId, listOf(song.videoId)).onSuccess { ids ->
        model.libraryStale = true
        model._detailStack.value =
            model._detailStack.value.map { page ->
                if (page.browseId == browseId) {
                    // Only the page matching browseId loses the song; other open pages keep the
                    // same suggestion.
                    page.copy(suggestedSongs = page.suggestedSongs.filter { it.videoId != song.videoId })
                } else {
                    page
                }
            }
        // Show the added song on the open playlist's page, with the id the
        // server assigned to this entry.
        model.appendToOpenPlaylist(browseId, song, ids[song.videoId])
    }
}
