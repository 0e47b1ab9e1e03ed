/*
 * Stand-in for every outside host the app calls (YouTube Music's innertube API and its media
 * hosts, the lyrics providers, Last.fm, ListenBrainz, JioSaavn, the update feed, a sample addon
 * and JS module, Discord's gateway). One local server: the app's Hosts helper turns
 * `https://HOST/PATH` into `http://127.0.0.1:PORT/HOST/PATH` when `bitchord.hosts` is set, and
 * the part registered for HOST answers from the catalog in catalog.json and the state that
 * edits change. It is not a copy of those servers beyond what the app reads.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class Request(
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val method: String,
    /** Header names are lower case. */
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    val text: String get() = body.decodeToString()
    fun json(): JsonObject = Json.parseToJsonElement(text).jsonObject
    fun form(): Map<String, String> = parseQuery(text)
}

class Response(
    val status: Int,
    val body: ByteArray,
    val type: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(element: JsonElement, status: Int = 200) = Response(status, element.toString().encodeToByteArray())
        fun text(text: String, status: Int = 200, type: String = "text/plain") =
            Response(status, text.encodeToByteArray(), "$type; charset=utf-8")

        /** Serves [data] whole, or the part a `Range: bytes=a-b` header asks for. */
        fun bytes(data: ByteArray, type: String, request: Request): Response {
            val range = request.headers["range"]?.removePrefix("bytes=")?.split("-")
                ?: return Response(200, data, type, mapOf("Accept-Ranges" to "bytes"))
            val start = range[0].toLong().coerceAtMost(data.size.toLong())
            val end = range.getOrNull(1)?.toLongOrNull()?.coerceAtMost(data.size - 1L) ?: (data.size - 1L)
            return Response(
                206, data.copyOfRange(start.toInt(), (end + 1).toInt()), type,
                mapOf("Content-Range" to "bytes $start-$end/${data.size}", "Accept-Ranges" to "bytes"),
            )
        }

        val notFound = text("not found", 404)
    }
}

/** One outside host (or several with one behaviour); null means "no such path". */
fun interface Host {
    fun handle(request: Request): Response?
}

fun parseQuery(text: String): Map<String, String> = text.split("&").filter { it.isNotEmpty() }.associate {
    val key = it.substringBefore("=")
    URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
}

object StandInServer {
    private var server: HttpServer? = null
    private val hosts = mutableMapOf<String, Host>()

    /** The base that `bitchord.hosts` is set to, e.g. `http://127.0.0.1:41234`. */
    lateinit var base: String
        private set

    /** Starts the server once per class loader and points the app's Hosts helper at it. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.executor = Executors.newCachedThreadPool()
            http.createContext("/") { exchange -> exchange.use { answer(it) } }
            http.start()
            base = "http://127.0.0.1:${http.address.port}"
            server = http
            register()
        }
        System.setProperty("bitchord.hosts", base)
        return base
    }

    /** Every part of the stand-in, by the host names the app calls. */
    private fun register() {
        hosts["lh3.googleusercontent.com"] = Media.art
        hosts["i.ytimg.com"] = Media.art
        hosts["ws.audioscrobbler.com"] = LastFmStandIn
        hosts["api.listenbrainz.org"] = ListenBrainzStandIn
        hosts["discord.com"] = DiscordStandIn
        hosts["bitchord.app"] = UpdateFeedStandIn
        hosts["addon.example.com"] = MusicSourcesStandIn.addon
        hosts["modules.example.com"] = MusicSourcesStandIn.modules
        hosts["www.jiosaavn.com"] = MusicSourcesStandIn.jioSaavn
        hosts["aac.saavncdn.com"] = MusicSourcesStandIn.saavnAudio
        hosts["music.youtube.com"] = InnertubeStandIn
        hosts["s.youtube.com"] = InnertubeStandIn
        hosts["www.youtube.com"] = WatchStandIn
        hosts[InnertubeRenderers.MEDIA_HOST] = WatchStandIn
        hosts["lrclib.net"] = LyricsStandIn.lrclib
        hosts["music.163.com"] = LyricsStandIn.netease
    }

    /** The address the app would call for [host], served here. */
    fun url(host: String, path: String) = "$base/$host/${path.removePrefix("/")}"

    private fun answer(exchange: HttpExchange) {
        val full = exchange.requestURI.rawPath.removePrefix("/")
        val host = full.substringBefore("/")
        val request = Request(
            host = host,
            path = "/" + URLDecoder.decode(full.substringAfter("/", ""), "UTF-8"),
            query = parseQuery(exchange.requestURI.rawQuery.orEmpty()),
            method = exchange.requestMethod,
            headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
            body = exchange.requestBody.readBytes(),
        )
        val response = runCatching { hosts[host]?.handle(request) ?: Response.notFound }
            .getOrElse { Response.text("stand-in failed: $it", 500) }
        exchange.responseHeaders.add("Content-Type", response.type)
        response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        val length = if (request.method == "HEAD") -1L else response.body.size.toLong().takeIf { it > 0 } ?: -1L
        exchange.sendResponseHeaders(response.status, length)
        if (request.method != "HEAD") exchange.responseBody.write(response.body)
    }
}
