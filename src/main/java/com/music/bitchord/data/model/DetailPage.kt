package com.music.bitchord.data.model

/**
 * An open album, playlist, artist or local page on the detail stack. It is pushed with
 * [songs] loading and patched with the loaded page.
 */
data class DetailPage(
    val browseId: String,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val songs: UiState<List<Song>> = UiState.Loading,
    /** Suggested songs that can be added to the playlist. */
    val suggestedSongs: List<Song> = emptyList(),
    val related: List<RelatedCarousel> = emptyList(),
    val library: LibraryState? = null,
    val description: String? = null,
    val subscribersText: String? = null,
    val monthlyListensText: String? = null,
    val subscription: SubscriptionState? = null,
)
