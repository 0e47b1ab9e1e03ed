package com.music.bitchord.data.sources.module

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.define
import com.dokar.quickjs.evaluate
import com.music.bitchord.data.Http
import com.music.bitchord.data.TrackLog
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Runs JavaScript modules in QuickJS. Each module has a [Pool] of engines with its code loaded;
 * a call takes a free engine, or starts one while fewer than [MAX_ENGINES] run, or waits.
 * Modules see `fetch` (relative URLs against their base), `delay(ms)` and `console`.
 */
object QuickJsExecutor {
    private const val MAX_ENGINES = 2

    // Script declarations, so the prelude's completion value is undefined.
    private val PRELUDE = """
        async function fetch(url, init = {}) {
            const r = JSON.parse(await __fetch(String(url), init.method ?? null, JSON.stringify(init.headers ?? {}), init.body ?? null));
            return { status: r.status, ok: r.ok, text: async () => r.body, json: async () => JSON.parse(r.body) };
        }
        function delay(ms) { return __delay(null, ms); }
    """.trimIndent()

    class Pool(val jsCode: String, val fetchBase: String) {
        /** Engines started or starting, under [engineLock]. */
        var started = 0
        val made = mutableListOf<QuickJs>()
        val free = Channel<QuickJs>(Channel.UNLIMITED)
    }

    val engineLock = Any()

    /** By module id, under [engineLock]. */
    val pools = HashMap<String, Pool>()

    /** An engine of [pool] for the caller alone; it goes back through `pool.free`. */
    suspend fun acquire(moduleId: String, pool: Pool): QuickJs {
        pool.free.tryReceive().getOrNull()?.let { return it }
        val grow = synchronized(engineLock) { (pool.started < MAX_ENGINES).also { if (it) pool.started++ } }
        if (!grow) return pool.free.receive()
        TrackLog.d("BitChord", "starting another engine for $moduleId")
        val js = try {
            newEngine(pool.jsCode, pool.fetchBase)
        } catch (e: Throwable) {
            synchronized(engineLock) { pool.started-- }
            throw e
        }
        synchronized(engineLock) { pool.made.add(js) }
        return js
    }

    /** Calls the module's global [functionName] with [args]; its awaited value as JSON text. */
    suspend fun callOn(qjs: QuickJs, moduleId: String, functionName: String, args: List<String>): Result<String> = runCatching {
        val kind = qjs.evaluate<Any?>("typeof $functionName")?.let(FunctionTypeofConverter(qjs))
        require(kind == "function") { "$moduleId has no function $functionName" }
        val call = "JSON.stringify(await $functionName(...${JsonArray(args.map(::JsonPrimitive))}))"
        (qjs.evaluate<Any?>(call)?.let(CallResultConverter(qjs)) ?: "null") as String
    }.onFailure {
        if (it is CancellationException) throw it
        TrackLog.w("BitChord", "module $moduleId: $functionName failed: ${it.message}")
    }

    /** An engine with the bindings and [jsCode] loaded; it must define `search` and `stream`. */
    suspend fun newEngine(jsCode: String, fetchBase: String): QuickJs {
        val js = QuickJs.create(Dispatchers.IO)
        try {
            js.defineBinding("__fetch", FetchFunctionBinding(fetchBase))
            js.defineBinding("__delay", DelayBinding())
            js.defineBinding("__ping", OkBinding())
            js.define("console") {
                function("log", ConsoleLogBinding())
                function("info", ConsoleInfoBinding())
                function("warn", ConsoleWarnBinding())
                function("error", ConsoleErrorBinding())
            }
            // Each completion value goes through its converter, as in the library's evaluate<String>.
            js.evaluate<Any?>(PRELUDE)?.let(PreludeResultConverter(js))
            js.evaluate<Any?>(jsCode)?.let(ModuleCodeResultConverter(js))
            val search = js.evaluate<Any?>("typeof search")?.let(SearchTypeofConverter(js))
            val stream = js.evaluate<Any?>("typeof stream")?.let(StreamTypeofConverter(js))
            check(search == "function" && stream == "function") { "the module defines no search() and stream()" }
            return js
        } catch (e: Throwable) {
            js.close()
            throw e
        }
    }

    /** [rawUrl] against the module's [fetchBase]; an absolute URL stays as it is. */
    fun resolveUrl(rawUrl: String, fetchBase: String): String = URI(fetchBase).resolve(rawUrl.trim()).toString()

    /** A blocking request for a module's fetch: any status comes back with its body. */
    fun fetchUrlSync(url: String, method: String, headersJson: String, body: String?): Pair<Int, String> {
        val headers = Json.parseToJsonElement(headersJson).jsonObject.mapValues { it.value.jsonPrimitive.content }
        return try {
            val connection = Http.open(url, method, body?.encodeToByteArray(), headers)
            try {
                connection.responseCode to connection.inputStream.use { it.readBytes().decodeToString() }
            } finally {
                connection.disconnect()
            }
        } catch (e: Http.HttpException) {
            e.code to e.body
        }
    }
}

/** [url] for the log without its query, where modules tend to put keys and tokens. */
internal fun redactModuleUrl(url: String): String = url.substringBefore('?') + if ('?' in url) "?…" else ""
