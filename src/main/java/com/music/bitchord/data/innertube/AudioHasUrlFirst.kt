package com.music.bitchord.data.innertube

import java.util.Comparator

/** Puts audio entries that carry a URL first. */
internal class AudioHasUrlFirst : Comparator<StreamResolver.Audio> {
    /**
     * Arguments are swapped and false sorts before true, so entries with a URL sort first.
     */
    override fun compare(a: StreamResolver.Audio, b: StreamResolver.Audio) = compareValues(b.url != null, a.url != null)
}
