package com.music.bitchord.download

import com.music.bitchord.data.model.Song

/** Tries to find cover art for a track, or null. */
internal fun trackArtwork(track: Song): MediaTagger.Artwork? = MediaTagger.artworkFor(track)
