package com.music.bitchord.data.sources

import com.music.bitchord.data.Http
import com.music.bitchord.data.jiosaavn.JioSaavnSource
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.sources.addon.AddonManifest
import com.music.bitchord.data.sources.addon.DetectedFormat
import com.music.bitchord.data.sources.module.SpineSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The music sources the user set up, in their order (persisted in [AppSettings.musicSources]).
 * Until the user changes anything, YouTube Music comes first and JioSaavn after it.
 */
object SourceRegistry {
    private const val KEY_PREFIX = "src:"
    private val json = Json { ignoreUnknownKeys = true }
    private val defaults = listOf(
        SourceConfig(id = "youtube", kind = SourceKind.YOUTUBE),
        SourceConfig(id = "jiosaavn", kind = SourceKind.JIOSAAVN),
    )

    // One source object per config, so a module's engines and an addon's manifest are reused.
    private val made = HashMap<SourceConfig, MusicSource>()

    fun configs(): List<SourceConfig> = AppSettings.musicSources.value.takeIf { it.isNotBlank() }
        ?.let { json.decodeFromString<List<SourceConfig>>(it) }
        ?: defaults

    /** Adds [config], or replaces the one with its id in place. */
    fun save(config: SourceConfig) {
        val list = configs()
        reorder(if (list.any { it.id == config.id }) list.map { if (it.id == config.id) config else it } else list + config)
    }

    fun reorder(configs: List<SourceConfig>) = AppSettings.setMusicSources(json.encodeToString(configs))

    /** The enabled, complete sources in the user's order. */
    fun active(): List<MusicSource> = configs().filter { it.enabled && it.isComplete }.map(::sourceFor)

    /** Playback, its substitutes and the search rows draw on the same sources as downloads. */
    fun activeForPlayback(): List<MusicSource> = active()

    /** The video id under which [configId]'s track [trackId] travels through the app. */
    fun trackKey(configId: String, trackId: String) = "$KEY_PREFIX$configId:$trackId"

    /** The source config id and its track id in a [trackKey]; null for a YouTube video id. */
    fun parseTrackKey(videoId: String): Pair<String, String>? =
        videoId.takeIf { it.startsWith(KEY_PREFIX) }?.removePrefix(KEY_PREFIX)
            ?.let { it.substringBefore(':') to it.substringAfter(':') }

    /**
     * A config for what [url] serves: an addon (its manifest) or a module index. Editing keeps
     * [existing]'s id, label and switch. A URL that is neither fails with the reason.
     */
    suspend fun identify(url: String, existing: SourceConfig?): Result<SourceConfig> = runCatching {
        val (kind, baseUrl) = when (val found = detect(url)) {
            is DetectedFormat.Addon -> SourceKind.ADDON to found.baseUrl
            is DetectedFormat.ModuleIndex -> SourceKind.MODULE to found.url
            is DetectedFormat.Unsupported -> throw IllegalArgumentException(found.reason)
        }
        existing?.copy(kind = kind, baseUrl = baseUrl) ?: SourceConfig(kind = kind, baseUrl = baseUrl)
    }

    /** An addon manifest is an object with a name; a module index is an array of modules. */
    suspend fun detect(url: String): DetectedFormat {
        val text = withContext(Dispatchers.IO) { Http.text(url) }
        val element = runCatching { json.parseToJsonElement(text) }.getOrNull()
        return when {
            element is JsonObject && "name" in element ->
                DetectedFormat.Addon(json.decodeFromJsonElement(AddonManifest.serializer(), element), url.substringBeforeLast('/'))
            element is JsonArray ->
                DetectedFormat.ModuleIndex(json.decodeFromJsonElement<List<SpineSource>>(element).size, url)
            else -> DetectedFormat.Unsupported("$url serves neither an addon manifest nor a module index")
        }
    }

    /** Asks the source that [config] describes whether it answers, before it is saved. */
    suspend fun probeCandidate(config: SourceConfig): SourceHealth = sourceFor(config).health()

    private fun sourceFor(config: SourceConfig): MusicSource = synchronized(made) {
        made.getOrPut(config) {
            when (config.kind) {
                SourceKind.YOUTUBE -> YouTubeSource(config)
                SourceKind.ADDON -> AddonSource(config)
                SourceKind.MODULE -> ModuleSource(config)
                SourceKind.JIOSAAVN -> JioSaavnSource(config)
            }
        }
    }
}
