package com.music.bitchord.data.model

/** An artist's page; [moreSongsBrowseId] lists all their songs when the page shows only a few. */
data class ArtistPage(
    val name: String,
    val thumbnailUrl: String?,
    val description: String?,
    val subscriberCountText: String?,
    val monthlyListenerCount: String?,
    val subscription: SubscriptionState?,
    val songs: List<Song>,
    val sections: List<RelatedCarousel>,
    val moreSongsBrowseId: String?,
)
