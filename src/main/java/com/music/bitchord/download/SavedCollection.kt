package com.music.bitchord.download

import kotlinx.serialization.Serializable

/** An album or playlist downloaded as a whole: its [id] (browse id) and its songs' ids. */
@Serializable
data class SavedCollection(
    val id: String,
    val title: String,
    val thumbnailUrl: String?,
    val videoIds: List<String>,
)
