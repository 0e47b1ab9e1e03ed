/*
 * Talks to an addon server over HTTP. The manifest is fetched on first need and kept, and every
 * search or stream request is built from the caller's parameters plus the manifest's settings.
 * Search answers decode as module search responses and become songs keyed by
 * SourceRegistry.trackKey. Stream answers decode into StreamAnswer, which turns itself into a
 * SourceStream.
 */
package com.music.bitchord.data.sources

import com.music.bitchord.data.Http
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.addon.AddonManifest
import com.music.bitchord.data.sources.module.ModuleSearchResponse
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * An addon server: `manifest.json`, `search?q=&limit=` (answering like a module's search) and
 * `stream/{id}?quality=` (a [StreamAnswer]) under its base URL. Every request carries the
 * manifest's settings at their defaults, or their first option when there is none.
 */
class AddonSource(config: SourceConfig) : MusicSource(config) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Null until the first fetch; health sets it back to null so the manifest is fetched again.
     */
    private var manifest: AddonManifest? = null

    private suspend fun manifest(): AddonManifest = manifest ?: withContext(Dispatchers.IO) {
        json.decodeFromString(AddonManifest.serializer(), Http.text("${config.baseUrl}/manifest.json"))
    }.also { manifest = it }

    /** The name the addon gives itself. */
    suspend fun manifestName(): String = manifest().name

    private suspend fun get(path: String, params: List<Pair<String, String>>): String {
        // A setting with neither a default nor any option is left out of the query.
        val settings = manifest().settings.mapNotNull { s ->
            (s.defaultValue ?: s.options.firstOrNull()?.stringValue)?.let { s.key to it }
        }
        // Caller parameters come before settings, and only values are encoded, so ("q", "a b")
        // becomes q=a+b.
        val query = (params + settings).joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        return withContext(Dispatchers.IO) { Http.text("${config.baseUrl}/$path?$query") }
    }

    /**
     * Takes at most limit tracks even when the server returns more.
     */
    override suspend fun search(query: String, limit: Int, waitForAll: Boolean): List<Song> =
        json.decodeFromString(ModuleSearchResponse.serializer(), get("search", listOf("q" to query, "limit" to "$limit")))
            .tracks.take(limit).map { it.toSong(SourceRegistry.trackKey(configId, it.id)) }

    override suspend fun stream(trackId: String, request: StreamRequest): SourceStream? =
        json.decodeFromString(StreamAnswer.serializer(), get("stream/" + URLEncoder.encode(trackId, "UTF-8"), listOf("quality" to request.wire)))
            .toStream(request)

    override suspend fun health(): SourceHealth = probe { manifest = null; manifestName() }
}

/** A stream as addons and modules describe it. */
@Serializable
internal data class StreamAnswer(
    val url: String,
    val codec: String = "",
    val bitrate: Int? = null,
    val sampleRate: Int? = null,
    val bitDepth: Int? = null,
    val atmos: Boolean = false,
    val headers: Map<String, String> = emptyMap(),
    val duration: Int? = null,
) {
    fun toStream(request: StreamRequest): SourceStream {
        val format = StreamFormat(codec, bitrate, sampleRate, bitDepth, isDolbyAtmos = atmos)
        // An unknown codec leaves isLossless null, so a Lossless request answered with codec "" is
        // still marked belowRequest.
        return SourceStream(url, format, headers, belowRequest = request is StreamRequest.Lossless && format.isLossless != true, durationSec = duration)
    }
}
