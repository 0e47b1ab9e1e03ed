/*
 * Stand-in for the music sources the app can add: a sample addon (addon.example.com: manifest,
 * search, stream), a module index with one JavaScript module and the API that module fetches
 * (modules.example.com), and JioSaavn's web API (www.jiosaavn.com: search, song details, stream
 * token) with its audio host (aac.saavncdn.com). All serve the catalog's album tracks, with
 * Media.wav as the audio whatever format they name.
 */
package stubs.server

import java.io.File
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object MusicSourcesStandIn {
    private val catalog get() = Catalog.instance

    /** Album tracks whose title and artists hold every word of [query]. */
    private fun find(query: String, limit: Int): List<Track> {
        val words = query.lowercase().split(Regex("""\W+""")).filter { it.isNotEmpty() }
        return catalog.songs.filter { !it.video }
            .filter { t -> "${t.title} ${catalog.artistNames(t)}".lowercase().let { text -> words.all { it in text } } }
            .take(limit)
    }

    private fun trackJson(t: Track, id: String, quality: String) = buildJsonObject {
        put("id", id)
        put("title", t.title)
        put("artist", catalog.artistNames(t))
        put("album", t.album?.let { catalog.album(it)?.title })
        put("duration", t.durationSec)
        put("artwork", StandInServer.url("lh3.googleusercontent.com", "src-${t.videoId}"))
        put("quality", quality)
    }

    private fun searchAnswer(tracks: List<JsonObject>) = buildJsonObject {
        put("tracks", JsonArray(tracks))
        put("total", tracks.size)
    }

    /** Lossless as FLAC for "lossless" and "best"; a kbps cap gets MP3 at up to 320 kbps. */
    private fun streamJson(host: String, t: Track, quality: String, lossless: Boolean) = buildJsonObject {
        val flac = lossless && quality in setOf("lossless", "best")
        put("url", StandInServer.url(host, "audio/${t.videoId}.${if (flac) "flac" else "mp3"}"))
        put("codec", if (flac) "flac" else "mp3")
        if (flac) {
            put("sampleRate", 44_100)
            put("bitDepth", 16)
        } else {
            put("bitrate", minOf(quality.toIntOrNull() ?: 320, 320))
        }
        put("duration", t.durationSec)
    }

    private fun audio(request: Request): Response? {
        val id = request.path.removePrefix("/audio/").substringBefore('.')
        return catalog.song(id)?.let { Response.bytes(Media.wav(it.videoId), "audio/wav", request) }
    }

    /** The addon: every request but the manifest must carry its "region" setting. */
    val addon = Host { request ->
        if (request.path == "/manifest.json") {
            return@Host Response.json(
                buildJsonObject {
                    put("name", "Sample Addon")
                    putJsonArray("settings") {
                        add(
                            buildJsonObject {
                                put("key", "region")
                                put("default", "eu")
                                putJsonArray("options") { listOf("eu", "us").forEach { add(buildJsonObject { put("value", it) }) } }
                            },
                        )
                    }
                },
            )
        }
        if (request.path.startsWith("/audio/")) return@Host audio(request)
        if (request.query["region"].isNullOrEmpty()) return@Host Response.text("region setting missing", 400)
        when {
            request.path == "/search" -> Response.json(
                searchAnswer(find(request.query["q"].orEmpty(), request.query["limit"]?.toIntOrNull() ?: 10).map { trackJson(it, "add_${it.videoId}", "LOSSLESS") }),
            )
            request.path.startsWith("/stream/add_") -> catalog.song(request.path.removePrefix("/stream/add_"))
                ?.let { Response.json(streamJson("addon.example.com", it, request.query["quality"].orEmpty(), lossless = true)) }
            else -> null
        }
    }

    /** The module index, its one module and the lossy API the module fetches. */
    val modules = Host { request ->
        when {
            request.path == "/index.json" -> Response.json(buildJsonArray { add(buildJsonObject { put("name", "Sample module"); put("id", "sample") }) })
            request.path == "/sample.js" -> Response.text(
                listOf(File("stubs/server/sample-module.js"), File("../stubs/server/sample-module.js")).first { it.exists() }.readText(),
                type = "text/javascript",
            )
            request.path == "/api/search" -> Response.json(
                searchAnswer(find(request.query["q"].orEmpty(), request.query["limit"]?.toIntOrNull() ?: 10).map { trackJson(it, "mod_${it.videoId}", "HIGH") }),
            )
            request.path.startsWith("/api/track/mod_") -> catalog.song(request.path.removePrefix("/api/track/mod_"))
                ?.let { Response.json(streamJson("modules.example.com", it, request.query["quality"].orEmpty(), lossless = false)) }
            request.path.startsWith("/audio/") -> audio(request)
            else -> null
        }
    }

    private fun saavnSong(t: Track) = buildJsonObject {
        put("id", "js${t.videoId}")
        put("title", t.title)
        put("type", "song")
        put("image", StandInServer.url("lh3.googleusercontent.com", "saavn-${t.videoId}"))
        put("explicit_content", if (t.explicit) "1" else "0")
        putJsonObject("more_info") {
            put("duration", "${t.durationSec}")
            put("album", t.album?.let { catalog.album(it)?.title })
            put("320kbps", "true")
            // This is only the Base64 of the video id, which song.generateAuthToken below decodes
            // back, whereas JioSaavn's encrypted_media_url is encrypted rather than just encoded.
            put("encrypted_media_url", Base64.getEncoder().encodeToString(t.videoId.toByteArray()))
            putJsonObject("artistMap") {
                putJsonArray("primary_artists") {
                    t.artists.forEach { id -> add(buildJsonObject { put("id", id); put("name", catalog.artist(id)?.name) }) }
                }
            }
        }
    }

    /** api.php by its `__call`; a stream token names the song's audio at the asked bitrate. */
    val jioSaavn = Host { request ->
        if (request.path != "/api.php") return@Host null
        val q = request.query
        // The search ignores any page parameter and always reports start 1, unlike JioSaavn's
        // search, which pages its results.
        when (q["__call"]) {
            "search.getResults" -> find(q["q"].orEmpty(), q["n"]?.toIntOrNull() ?: 20).let { found ->
                Response.json(buildJsonObject { put("total", found.size); put("start", 1); put("results", JsonArray(found.map(::saavnSong))) })
            }
            "song.getDetails" -> Response.json(
                buildJsonObject { put("songs", JsonArray(listOfNotNull(catalog.song(q["pids"].orEmpty().removePrefix("js"))?.let(::saavnSong)))) },
            )
            "song.generateAuthToken" -> {
                val id = String(Base64.getDecoder().decode(q["url"].orEmpty()))
                catalog.song(id)?.let {
                    Response.json(buildJsonObject { put("auth_url", StandInServer.url("aac.saavncdn.com", "${it.videoId}_${q["bitrate"]}.mp4")); put("type", "mp4") })
                }
            }
            else -> null
        }
    }

    /**
     * Every name gives the same WAV tone served as audio/wav, including the .mp4 named by the auth
     * token, while JioSaavn's audio host serves AAC in MP4.
     */
    val saavnAudio = Host { request ->
        catalog.song(request.path.removePrefix("/").substringBefore('_'))?.let { Response.bytes(Media.wav(it.videoId), "audio/wav", request) }
    }
}
