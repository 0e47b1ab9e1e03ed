package com.music.bitchord.data.innertube

import android.os.SystemClock
import com.music.bitchord.data.Http
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.settings.AppSettings
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.AudioStream

/**
 * Turns a video id into a playable audio address: the player endpoint of each client first,
 * then NewPipe's extractor when no client offers a usable (unciphered) URL. Resolved streams are
 * cached for a while and concurrent requests for one video share one walk.
 */
object StreamResolver {
    /** One audio format of a player answer; [url] is null when the format is ciphered. */
    data class Audio(val url: String?, val kbps: Int, val mime: String)

    data class Stream(val url: String, val kbps: Int, val mime: String)

    /** Stream addresses expire after about six hours; a cached one is reused for half that. */
    private const val CACHE_MS = 3 * 60 * 60 * 1000L

    private val clients = listOf(Innertube.Client.WEB_REMIX, Innertube.Client.IOS)
    private val cache = HashMap<String, Pair<Stream, Long>>()
    private val inFlight = HashMap<String, Deferred<Stream>>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile
    private var sts: Int? = null

    /** Reading it loads this object, so a download can touch it before its first request. */
    val init: StreamResolver get() = this

    private val metered get() = AppSettings.meteredConnection.value == true

    /** A playable address for [videoId]. */
    suspend fun resolve(videoId: String): String {
        synchronized(cache) { cache[videoId] }?.let { (stream, at) ->
            if (SystemClock.elapsedRealtime() - at < CACHE_MS) return stream.url
        }
        val walk = synchronized(inFlight) { inFlight.getOrPut(videoId) { scope.async { coalescedResolveWalk(videoId) } } }
        val stream = try {
            walk.await()
        } finally {
            synchronized(inFlight) { if (inFlight[videoId] === walk) inFlight.remove(videoId) }
        }
        synchronized(cache) { cache[videoId] = stream to SystemClock.elapsedRealtime() }
        return stream.url
    }

    /** The player endpoint (asked twice, 500 ms apart), then the extractor. */
    suspend fun resolveUncached(videoId: String): Stream {
        val outcomes = LinkedHashMap<String, String>()
        playerStream(videoId, RankForPlaybackFirstTry(), outcomes)?.let { return it }
        delay(500)
        playerStream(videoId, RankForPlaybackRetry(), outcomes)?.let { return it }
        TrackLog.w("BitChord", "no usable player URL for $videoId ($outcomes); extracting", videoId)
        return newPipeStream(videoId, ResolveUncachedPickForQuality())
    }

    /**
     * Asks each client's player endpoint; the first format [pick] ranks wins if it has a URL.
     * [outcomes] records per client why it gave nothing. Null when no client gave a usable URL.
     */
    suspend fun playerStream(videoId: String, pick: (JsonObject) -> List<Audio>, outcomes: MutableMap<String, String>): Stream? {
        val timestamp = signatureTimestamp(videoId)
        for (client in clients) {
            val answer = runCatching { Innertube.player(videoId, client, timestamp) }
                .getOrElse { outcomes[client.name] = it.message ?: it.toString(); continue }
            val best = pick(answer).firstOrNull()
            if (best?.url != null) return Stream(best.url, best.kbps, best.mime.substringBefore(";"))
            outcomes[client.name] = answer.childObject("playabilityStatus").childString("status") +
                if (best == null) ", no audio" else ", ciphered"
        }
        return null
    }

    private fun audioOf(answer: JsonObject): List<Audio> =
        answer.childObject("streamingData").childArray("adaptiveFormats").orEmpty()
            .filter { it.childString("mimeType")?.startsWith("audio/") == true }
            .map { format ->
                val bitrate = format.childString("averageBitrate") ?: format.childString("bitrate")
                Audio(format.childString("url"), (bitrate?.toIntOrNull() ?: 0) / 1000, format.childString("mimeType")!!)
            }

    /** Formats with a URL first; then the lightest on a metered connection, else the best. */
    fun rankForPlayback(answer: JsonObject): List<Audio> =
        audioOf(answer).sortedWith(AudioHasUrlFirst().then(if (metered) AudioKbpsAscending() else AudioKbpsDescending()))

    /** Opus formats at or under [maxKbps], those with a URL first, best first. */
    fun pickOpus(answer: JsonObject, maxKbps: Int): List<Audio> =
        audioOf(answer).filter { "opus" in it.mime && it.kbps <= maxKbps }.sortedWith(AudioHasUrlFirst().then(AudioKbpsDescending()))

    /** The extractor's candidates by the rule of [rankForPlayback]: lightest when metered, else best. */
    fun pickForQuality(candidates: List<Pair<Int, AudioStream>>): AudioStream? =
        (if (metered) candidates.minByOrNull { it.first } else candidates.maxByOrNull { it.first })?.second

    /** The best of [candidates] at or under [maxKbps]; null when all are above it. */
    fun underCeiling(candidates: List<Pair<Int, AudioStream>>, maxKbps: Int): AudioStream? =
        candidates.filter { it.first <= maxKbps }.maxByOrNull { it.first }?.second

    fun isWebmOpus(stream: AudioStream) = stream.format == MediaFormat.WEBMA_OPUS

    fun getMime(stream: AudioStream): String = stream.format?.mimeType ?: "audio/mp4"

    suspend fun newPipeStream(videoId: String, select: (List<Pair<Int, AudioStream>>) -> AudioStream?): Stream =
        withContext(Dispatchers.IO) { extractStreamSelect(videoId, select) }

    /** The stream's size in bytes, from the total a one-byte range answer names. */
    suspend fun contentLength(videoId: String): Long? {
        val url = resolve(videoId)
        return withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.setRequestProperty("Range", "bytes=0-0")
                connection.getHeaderField("Content-Range")?.substringAfter("/")?.toLongOrNull()
                    ?: connection.contentLengthLong.takeIf { it > 1 }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * The player script's signature timestamp, which the player endpoint wants with its request;
     * read once from a watch page's configuration. Null while it cannot be read.
     */
    suspend fun signatureTimestamp(videoId: String): Int? = sts ?: withContext(Dispatchers.IO) {
        runCatching { Http.text("https://www.youtube.com/watch?v=$videoId") }.getOrNull()
            ?.let { Regex("\"STS\":(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull() }
            ?.also { sts = it }
    }
}
