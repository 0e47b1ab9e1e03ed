package com.music.bitchord.data.model

/** A channel of the signed-in account; [pageId] selects a brand channel (null for the main one). */
data class AccountChannel(
    val name: String,
    val handle: String?,
    val thumbnailUrl: String?,
    val pageId: String?,
    val selected: Boolean,
)
