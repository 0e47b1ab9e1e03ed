/*
 * Browses the mood-and-genres feed and parses it into sections of categories; fetch or parse
 * exceptions reach the caller uncaught.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.MoodGenreSection

/** "Mood & genres": categories grouped into sections. */
suspend fun loadMoodAndGenres(): List<MoodGenreSection> {
    val json = Innertube.browse("FEmusic_moods_and_genres")
    return InnertubeParser.parseMoodAndGenres(json)
}
