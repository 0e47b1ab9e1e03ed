package com.music.bitchord.ui.screens

import com.music.bitchord.data.lyrics.LyricsSource

/**
 * Orders [LyricsSource] values by their enum declaration order.
 */
class LyricsSourceOrder : Comparator<LyricsSource> {
    /**
     * Reordering LyricsSource entries changes this order, because ordinal follows declaration
     * position.
     */
    override fun compare(a: LyricsSource, b: LyricsSource): Int =
        compareValues(a.ordinal, b.ordinal)
}
