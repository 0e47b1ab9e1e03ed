/*
 * Function object that forwards NewPipe (bitrate, stream) candidates to
 * StreamResolver.pickForQuality, returning its choice or null.
 */
package com.music.bitchord.data.innertube

import kotlin.Pair
import org.schabi.newpipe.extractor.stream.AudioStream

internal class ResolveUncachedPickForQuality : (List<Pair<Int, AudioStream>>) -> AudioStream? {
    override fun invoke(candidates: List<Pair<Int, AudioStream>>): AudioStream? =
        StreamResolver.pickForQuality(candidates)
}
