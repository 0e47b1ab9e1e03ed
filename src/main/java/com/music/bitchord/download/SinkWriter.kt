package com.music.bitchord.download

import com.music.bitchord.data.sources.SourceStream
import java.io.OutputStream

/**
 * Fetches a source [stream] straight into a download sink.
 */
internal fun sinkWriter(stream: SourceStream): suspend (OutputStream, (Long, Long) -> Unit) -> Unit =
    { sink, onProgress -> Downloader.fetchDirect(stream.url, stream.headers, sink, onProgress) }
