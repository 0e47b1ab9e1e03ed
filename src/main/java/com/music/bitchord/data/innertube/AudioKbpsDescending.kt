/*
 * Orders audio entries by kbps, highest first, by swapping compareValues' arguments.
 */
package com.music.bitchord.data.innertube

import java.util.Comparator

/** Descending by kbps. */
internal class AudioKbpsDescending : Comparator<StreamResolver.Audio> {
    override fun compare(a: StreamResolver.Audio, b: StreamResolver.Audio) = compareValues(b.kbps, a.kbps)
}
