package com.music.bitchord.playback

import com.music.bitchord.data.sources.SourceStream

/**
 * Asks [QualityUpgrade] for a better copy of the track, passing its
 * length in seconds when known.
 */
internal class BetterCopyLookup(
    private val mediaId: String,
    private val playingSeconds: Int?,
) {
    /**
     * playingSeconds stays null when the length is unknown.
     */
    suspend fun run(): SourceStream? = QualityUpgrade.lookAgain(
        mediaId,
        playingSeconds,
    )
}
