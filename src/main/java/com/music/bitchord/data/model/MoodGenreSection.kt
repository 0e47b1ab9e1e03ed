package com.music.bitchord.data.model

/** A titled group of moods or genres on Explore. */
data class MoodGenreSection(
    val title: String,
    val items: List<MoodGenre>,
)
