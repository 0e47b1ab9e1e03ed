package com.music.bitchord.download

import com.music.bitchord.data.model.Song

/** Lyrics to bake into the file's tags for this track, or null. */
suspend fun forTrackTag(track: Song): LyricsTag.Embeddable? = LyricsTag.forTrack(track)
