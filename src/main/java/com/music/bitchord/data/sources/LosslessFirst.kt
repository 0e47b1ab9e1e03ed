/*
 * Sorts LOSSLESS-quality songs ahead of all others.
 */
package com.music.bitchord.data.sources

import com.music.bitchord.data.model.Song

/** Lossless before lossy. */
internal class LosslessFirst : Comparator<Song> {
    /**
     * Swapped arguments make true sort first; ties stay equal.
     */
    override fun compare(a: Song, b: Song) =
        compareValues(b.sourceQuality == "LOSSLESS", a.sourceQuality == "LOSSLESS")
}
