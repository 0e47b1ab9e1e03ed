package com.music.bitchord.download

import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.Http
import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.data.innertube.resolveDownloadStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Copies a stream into a download's sink, reporting the bytes written of the total. */
object Downloader {
    /** YouTube's [stream] of [videoId]; an address refused with 403 has expired and is minted once more. */
    suspend fun fetch(videoId: String, stream: StreamResolver.Stream, maxKbps: Int, sink: OutputStream, onProgress: (Long, Long) -> Unit) {
        try {
            fetchDirect(stream.url, emptyMap(), sink, onProgress)
        } catch (e: Http.HttpException) {
            if (e.code != 403) throw e
            DebugLog.d("BitChord", "stream address for $videoId expired; minting another")
            fetchDirect(resolveDownloadStream(videoId, maxKbps).url, emptyMap(), sink, onProgress)
        }
    }

    /** Stream addresses are fetched as handed out: they already name the host that serves them. */
    suspend fun fetchDirect(url: String, headers: Map<String, String>, sink: OutputStream, onProgress: (Long, Long) -> Unit) =
        withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                headers.forEach(connection::setRequestProperty)
                val code = connection.responseCode
                if (code !in 200..299) throw Http.HttpException(code, "")
                val total = connection.contentLengthLong
                var written = 0L
                val buffer = ByteArray(64 * 1024)
                connection.inputStream.use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        sink.write(buffer, 0, read)
                        written += read
                        // Without a length there is no fraction to show.
                        if (total > 0) onProgress(written, total)
                        ensureActive()
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
}
