package com.music.bitchord.data.sources

import com.music.bitchord.data.Http
import com.music.bitchord.data.model.Song
import java.io.IOException

/**
 * One place the app can search and stream from, made from its [SourceConfig]. Tracks a source
 * names carry a key from [SourceRegistry.trackKey] as their video id, so they come back to it.
 */
abstract class MusicSource(val config: SourceConfig) {
    val configId: String get() = config.id
    val kind: SourceKind get() = config.kind
    val displayName: String get() = config.displayName

    /** [waitForAll] asks a source that gathers several answers to wait for every one of them. */
    abstract suspend fun search(query: String, limit: Int, waitForAll: Boolean = false): List<Song>

    /** The stream of this source's own [trackId]; null when it has none. */
    abstract suspend fun stream(trackId: String, request: StreamRequest): SourceStream?

    abstract suspend fun health(): SourceHealth

    /** Runs [check]: a refusal by the server reads as Rejected, no answer at all as Unreachable. */
    protected suspend fun probe(check: suspend () -> String?): SourceHealth = try {
        SourceHealth.Ok(check())
    } catch (e: Http.HttpException) {
        SourceHealth.Rejected("HTTP ${e.code}")
    } catch (e: IOException) {
        SourceHealth.Unreachable(e.message ?: e.javaClass.simpleName)
    }
}
