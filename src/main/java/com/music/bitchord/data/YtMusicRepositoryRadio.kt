package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.Song

/** YouTube Music "Radio" — the watch/next queue for a single seed song. */
suspend fun radio(videoId: String): List<Song> = InnertubeParser
    .parseWatchQueue(Innertube.next(videoId))
