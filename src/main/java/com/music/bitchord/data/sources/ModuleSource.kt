package com.music.bitchord.data.sources

import com.music.bitchord.data.Http
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.module.CallExportAction
import com.music.bitchord.data.sources.module.ModuleSearchResponse
import com.music.bitchord.data.sources.module.QuickJsExecutor
import com.music.bitchord.data.sources.module.SpineSource
import com.music.bitchord.data.sources.module.loadModuleEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * A module index: a JSON array of [SpineSource]s at [SourceConfig.baseUrl]. Each module's script
 * is `{id}.js` in its `baseUrl` folder (relative to the index), which is also where its relative
 * fetches go. Scripts define `search(query, limit)` and `stream(id, quality)`, answering like an
 * addon. The index and engines load on first use and stay.
 */
class ModuleSource(config: SourceConfig) : MusicSource(config) {
    private val json = Json { ignoreUnknownKeys = true }
    private val loading = Mutex()
    private var modules: List<SpineSource>? = null

    private fun moduleId(module: SpineSource) = "$configId/${module.id}"

    private suspend fun modules(): List<SpineSource> = loading.withLock {
        modules ?: withContext(Dispatchers.IO) {
            val list = json.decodeFromString<List<SpineSource>>(Http.text(config.baseUrl))
            for (module in list) {
                val base = QuickJsExecutor.resolveUrl(module.baseUrl.trimEnd('/') + "/", config.baseUrl)
                val code = Http.text(QuickJsExecutor.resolveUrl("${module.id}.js", base))
                loadModuleEngine(code, base, moduleId(module)).getOrThrow()
            }
            list
        }.also { modules = it }
    }

    private suspend fun call(module: SpineSource, function: String, vararg args: String): String {
        val id = moduleId(module)
        val pool = synchronized(QuickJsExecutor.engineLock) { QuickJsExecutor.pools[id] } ?: error("$id is not loaded")
        return coroutineScope { CallExportAction(id, pool, function, args.toList())(this) }.getOrThrow()
    }

    /** Modules answer in index order; without [waitForAll] the first that names tracks wins. */
    override suspend fun search(query: String, limit: Int, waitForAll: Boolean): List<Song> = coroutineScope {
        val answers = modules().map { module ->
            async {
                json.decodeFromString(ModuleSearchResponse.serializer(), call(module, "search", query, "$limit"))
                    .tracks.map { it.toSong(SourceRegistry.trackKey(configId, "${module.id}/${it.id}")) }
            }
        }
        if (waitForAll) return@coroutineScope answers.awaitAll().flatten().take(limit)
        answers.firstNotNullOfOrNull { it.await().ifEmpty { null } }.orEmpty().take(limit)
            .also { answers.forEach { it.cancel() } }
    }

    override suspend fun stream(trackId: String, request: StreamRequest): SourceStream? {
        val module = modules().first { it.id == trackId.substringBefore('/') }
        val answer = call(module, "stream", trackId.substringAfter('/'), request.wire).takeIf { it != "null" }
        return answer?.let { json.decodeFromString(StreamAnswer.serializer(), it).toStream(request) }
    }

    /** Every module loads and its engine answers. */
    override suspend fun health(): SourceHealth = probe {
        val list = modules()
        list.forEach { call(it, "__ping") }
        "${list.size} modules"
    }
}
