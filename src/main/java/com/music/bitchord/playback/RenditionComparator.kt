package com.music.bitchord.playback

/**
 * Orders renditions by ascending content length.
 */
internal class RenditionComparator : Comparator<AudioCache.Rendition> {
    /**
     * Equal lengths compare as 0, so a stable sort keeps their order.
     */
    override fun compare(a: AudioCache.Rendition, b: AudioCache.Rendition) =
        compareValues(a.contentLength, b.contentLength)
}
