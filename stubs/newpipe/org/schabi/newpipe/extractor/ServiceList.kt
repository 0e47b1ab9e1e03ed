/*
 * Stand-in for NewPipe Extractor's ServiceList, StreamingService and MediaFormat (the library is
 * on no registry served here): only the members StreamResolver's extraction calls.
 */
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.stream.StreamExtractor

object ServiceList {
    @JvmField
    val YouTube = StreamingService()
}

class StreamingService {
    fun getStreamExtractor(url: String) = StreamExtractor(url)
}

/** The container formats of YouTube's audio streams. */
enum class MediaFormat(val mimeType: String) {
    WEBMA_OPUS("audio/webm"),
    M4A("audio/mp4"),
}
