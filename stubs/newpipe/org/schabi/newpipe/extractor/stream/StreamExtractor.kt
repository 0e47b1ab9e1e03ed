/*
 * Stand-in for NewPipe Extractor's StreamExtractor, AudioStream and DeliveryMethod: fetchPage
 * reads the watch page's player response (https://www.youtube.com/watch?v=..., through the
 * app's Hosts helper, so the stand-in server answers in tests) and lists its audio formats,
 * whose addresses the real extractor would have deciphered.
 */
package org.schabi.newpipe.extractor.stream

import com.music.bitchord.data.Http
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.schabi.newpipe.extractor.MediaFormat

enum class DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS }

class AudioStream(
    val content: String,
    val deliveryMethod: DeliveryMethod,
    /** Kilobits per second. */
    val averageBitrate: Int,
    val format: MediaFormat?,
)

class StreamExtractor(private val url: String) {
    var audioStreams: List<AudioStream> = emptyList()
        private set

    fun fetchPage() {
        val page = Http.text(url)
        val player = Regex("ytInitialPlayerResponse\\s*=\\s*(\\{.*?\\});</script>", RegexOption.DOT_MATCHES_ALL)
            .find(page)?.groupValues?.get(1) ?: error("no player response in the watch page")
        val formats = Json.parseToJsonElement(player).jsonObject["streamingData"]?.jsonObject
            ?.get("adaptiveFormats")?.jsonArray ?: error("the video is unavailable")
        audioStreams = formats.map { it.jsonObject }
            .filter { it["mimeType"]!!.jsonPrimitive.content.startsWith("audio/") }
            .map { format ->
                val mime = format["mimeType"]!!.jsonPrimitive.content
                AudioStream(
                    format["url"]!!.jsonPrimitive.content,
                    DeliveryMethod.PROGRESSIVE_HTTP,
                    format["averageBitrate"]!!.jsonPrimitive.int / 1000,
                    MediaFormat.entries.firstOrNull { mime.startsWith(it.mimeType) },
                )
            }
    }
}
