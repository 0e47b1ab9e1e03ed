/*
 * Orders audio entries by kbps, lowest first; equal kbps compare as zero.
 */
package com.music.bitchord.data.innertube

import java.util.Comparator

/** Ascending by kbps. */
internal class AudioKbpsAscending : Comparator<StreamResolver.Audio> {
    override fun compare(a: StreamResolver.Audio, b: StreamResolver.Audio) = compareValues(a.kbps, b.kbps)
}
