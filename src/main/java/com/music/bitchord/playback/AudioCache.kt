package com.music.bitchord.playback

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.ContentMetadataMutations
import androidx.media3.datasource.cache.SimpleCache
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.playback.smart.AutomixAnalysisSource
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Disk LRU cache for streamed audio. The size cap follows
 * [AppSettings.audioCacheLimitBytes], and upcoming queue entries are warmed in
 * the background by [prefetchQueue].
 */
object AudioCache {

    private lateinit var cache: SimpleCache
    /**
     * The evictor starts with the current limit, so the cache has a budget before the first
     * settings update arrives.
     */
    private val evictor = DynamicLruCacheEvictor(AppSettings.audioCacheLimitBytes.value)
    private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var prefetchJob: Job? = null

    /**
     * Opens the on-disk cache and keeps the evictor's budget in sync with
     * [AppSettings.audioCacheLimitBytes].
     */
    fun init(context: Context) {
        // Repeat calls keep the first SimpleCache, because a second SimpleCache on the same folder
        // fails.
        if (::cache.isInitialized) return
        cache = SimpleCache(File(context.cacheDir, "audio_cache"), evictor, StandaloneDatabaseProvider(context))
        cacheScope.launch {
            // Collecting the settings flow keeps this job alive for the life of cacheScope and
            // resizes the evictor on every change.
            AppSettings.audioCacheLimitBytes.collect { maxBytes ->
                evictor.setMaxBytes(maxBytes)
                evictor.applyNow(cache)
            }
        }
    }

    /**
     * Read-only [DataSource.Factory] over [cache] for audio analysis. It never touches the
     * network and never writes new bytes. Returns null before [init].
     */
    fun dataSourceFactory(): DataSource.Factory? {
        if (!::cache.isInitialized) return null
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(NoUpstream)
            .setCacheWriteDataSinkFactory(null)
    }

    /** Upstream that refuses every read, so analysis only sees bytes already in the cache. */
    private object NoUpstream : DataSource.Factory {
        override fun createDataSource(): DataSource = object : androidx.media3.datasource.DataSource {
            override fun addTransferListener(transferListener: androidx.media3.datasource.TransferListener) {}
            // Any span missing from the cache surfaces here as an IOException, so analysis never
            // goes to the network.
            override fun open(dataSpec: androidx.media3.datasource.DataSpec): Long = throw IOException(
                "Automix analysis reads only cached bytes; no upstream is wired up"
            )
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int = throw IOException(
                "Automix analysis reads only cached bytes; no upstream is wired up"
            )
            override fun getUri(): android.net.Uri? = null
            override fun close() {}
        }
    }

    /**
     * Returns a [DataSource.Factory] that reads local file/content URIs directly (bypassing
     * the cache) and sends everything else through the LRU cache.
     */
    fun playbackFactory(context: Context, upstream: DataSource.Factory): DataSource.Factory =
        DataSource.Factory {
            val cacheDs = CacheDataSource(cache, upstream.createDataSource())
            val upstreamDs = DefaultDataSource.Factory(context, upstream).createDataSource()
            object : androidx.media3.datasource.DataSource {
                private var activeDs: androidx.media3.datasource.DataSource = cacheDs
                override fun addTransferListener(transferListener: androidx.media3.datasource.TransferListener) {
                    // Both sources get the listener because which one will be active is only known
                    // once open runs.
                    cacheDs.addTransferListener(transferListener)
                    upstreamDs.addTransferListener(transferListener)
                }
                override fun open(dataSpec: androidx.media3.datasource.DataSpec): Long {
                    val scheme = dataSpec.uri.scheme
                    // The source is picked again on every open, and read, getUri and close then go
                    // to that same source. Local file and content URIs skip the cache and are
                    // never copied into it.
                    activeDs = if (scheme == "file" || scheme == "content") upstreamDs else cacheDs
                    return activeDs.open(dataSpec)
                }
                override fun read(buffer: ByteArray, offset: Int, length: Int): Int = activeDs.read(buffer, offset, length)
                override fun getUri(): android.net.Uri? = activeDs.uri
                override fun close() { activeDs.close() }
            }
        }

    /**
     * Wipe every cached entry. Invokes [onComplete] on the main thread once removal
     * finishes.
     */
    suspend fun clear(onComplete: () -> Unit) {
        withContext(Dispatchers.IO) {
            // toList takes a snapshot, so removing resources does not change the collection being
            // looped over.
            cache.keys.toList().forEach { cache.removeResource(it) }
            // Run the callback on the main thread so the caller can update UI state.
            withContext(Dispatchers.Main) { onComplete() }
        }
    }

    /** Cached byte ranges for [key], ordered by position. */
    fun cachedSummary(key: String): String =
        cache.getCachedSpans(key)
            .sortedBy { it.position }
            .joinToString { "${it.position}-${it.position + it.length}" }

    /**
     * Warm the next queue entries in the background. When [cacheBytes] is set, the first
     * entry's audio is written to the cache and only the following one is resolved;
     * otherwise the first two are resolved, skipping the first if [warmed] is present.
     * Cancels any previous warm-up.
     */
    fun prefetchQueue(videoIds: List<String>, warmed: SourceStream?, cacheBytes: Boolean) {
        val next = videoIds.firstOrNull() ?: return
        prefetchJob?.cancel()
        prefetchJob = cacheScope.launch {
            // Both child jobs sit under prefetchJob, so cancelling it stops the byte fetch and the
            // resolves together.
            coroutineScope {
                if (cacheBytes) {
                    launch {
                        // A new prefetchQueue call within these 8 s cancels this job before any
                        // network work starts.
                        delay(8_000L)
                        // The first 1 MiB (1_048_576 bytes) is cached before the rest, and
                        // fetchWhole then continues from offset 0.
                        fetch(next, 0L, 1_048_576L)
                        fetchWhole(next)
                    }
                }
                launch {
                    delay(8_000L)
                    // For ids [a, b, c], cacheBytes true resolves only b, while false resolves a
                    // and b and skips a when warmed is set.
                    var ids = videoIds.take(2)
                    if (cacheBytes) {
                        ids = ids.drop(1)
                    }
                    for (id in ids) {
                        // This entry's stream is already warm.
                        if (id == next && warmed != null) continue
                        runCatching { StreamResolver.resolve(id) }.onFailure { e ->
                            TrackLog.d("BitChord", "queue warm-up skipped $id: ${e.message}", id)
                        }
                        // Resolves are spaced 500 ms apart.
                        delay(500L)
                    }
                }
            }
        }
    }

    /**
     * Pull [length] bytes starting at [position] into the cache.
     * Silently swallows transport errors; this is best-effort pre-fetch.
     */
    private suspend fun fetch(videoId: String, position: Long, length: Long) {
        // Failures are dropped here, so fetchWhole still runs after a failed first-megabyte fetch.
        runCatching {
            val url = StreamResolver.resolve(videoId)
            val spec = DataSpec.Builder()
                .setUri(url)
                .setPosition(position)
                .setLength(length)
                .build()
            val dataSource = CacheDataSource(cache, DefaultHttpDataSource.Factory().createDataSource())
            withContext(Dispatchers.IO) { CacheWriter(dataSource, spec, null, null).cache() }
        }
    }

    /** A cached stream, by its cache key (its URL), and its length in bytes (-1 while unknown). */
    data class Rendition(val key: String, val contentLength: Long)

    /** Video ids whose analysis head is being fetched, so that each is fetched once at a time. */
    val analysisHeadsInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun rendition(uri: Uri): Rendition =
        uri.toString().let { Rendition(it, ContentMetadata.getContentLength(cache.getContentMetadata(it))) }

    /** Whether every byte of the rendition at [uri] is cached. */
    fun isFilled(uri: Uri): Boolean = rendition(uri).let { it.contentLength > 0 && cache.isCached(it.key, 0, it.contentLength) }

    /** Drops the cached bytes of the stream at [uri], e.g. after they failed to play. */
    fun discard(uri: Uri) = cache.removeResource(uri.toString())

    /** Drops a rendition's URL-keyed blob: a better copy that was declined or must be filled anew. */
    fun discardRendition(uri: Uri) = discard(uri)

    /** Pulls [length] bytes of the stream at [uri] from [position] into the cache; a failure only costs the warm-up. */
    suspend fun warmRange(uri: Uri, position: Long, length: Long) {
        runCatching {
            val writer = CacheWriter(CacheDataSource(cache, DefaultHttpDataSource.Factory().createDataSource()), DataSpec(uri, position, length), null, null)
            withContext(Dispatchers.IO) { pullCache(writer) }
        }
    }

    /** A tenth of the stream, 128 KiB to 1 MiB; 256 KiB while its length is unknown. */
    fun analysisHeadSize(totalLength: Long): Long =
        if (totalLength <= 0) 262_144L else (totalLength / 10).coerceIn(131_072L, 1_048_576L)

    /** False when [videoId]'s analysis head is wholly cached; otherwise drops its partial bytes so it is fetched anew. */
    fun clearPartialHead(videoId: String, headSize: Long): Boolean {
        val key = AutomixAnalysisSource.opusUri(videoId)
        if (cache.isCached(key, 0, headSize)) return false
        cache.removeResource(key)
        return true
    }

    /** Notes [videoId]'s stream length with its cached rendition before playback has read it all. */
    suspend fun recordContentLength(videoId: String, totalLength: Long) {
        runCatching {
            val mutations = ContentMetadataMutations()
            ContentMetadataMutations.setContentLength(mutations, totalLength)
            cache.applyContentMetadataMutations(StreamResolver.resolve(videoId), mutations)
        }
    }

    /**
     * Pulls [length] bytes of [videoId]'s stream (with [opus], of its Opus stream, which automix
     * analysis decodes) from [position] into the cache under [key]. Best-effort like [fetch].
     */
    suspend fun fetch(videoId: String, key: Uri, position: Long, length: Long, opus: Boolean) {
        runCatching {
            val url = if (!opus) StreamResolver.resolve(videoId) else
                StreamResolver.playerStream(videoId, { StreamResolver.pickOpus(it, 160) }, LinkedHashMap())?.url ?: error("no Opus stream")
            val spec = DataSpec.Builder().setUri(url).setKey(key.toString()).setPosition(position).setLength(length).build()
            val dataSource = CacheDataSource(cache, DefaultHttpDataSource.Factory().createDataSource())
            withContext(Dispatchers.IO) { CacheWriter(dataSource, spec, null, null).cache() }
        }
    }

    /** Cache the whole stream of [videoId]. */
    private suspend fun fetchWhole(videoId: String) {
        // LENGTH_UNSET reads to the end of the stream.
        fetch(videoId, 0L, C.LENGTH_UNSET.toLong())
    }
}
