package com.music.bitchord.download

import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.DownloadQuality
import java.io.OutputStream

/**
 * Fetches a track's stream straight into a download sink.
 */
internal fun trackSinkWriter(
    track: Song,
    stream: StreamResolver.Stream,
    quality: DownloadQuality,
): suspend (OutputStream, (Long, Long) -> Unit) -> Unit =
    { sink, onProgress ->
        Downloader.fetch(track.videoId, stream, quality.maxKbps, sink, onProgress)
    }
