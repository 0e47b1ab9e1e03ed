package com.music.bitchord.data.sources.module

import com.music.bitchord.data.TrackLog

/**
 * Creates the first engine for [moduleId] and registers it as a pool of one.
 * Failures are logged and returned as a failed [Result].
 */
internal suspend fun loadModuleEngine(jsCode: String, fetchBase: String, moduleId: String): Result<Unit> {
    val engine = runCatching {
        QuickJsExecutor.newEngine(jsCode, fetchBase)
    }
    engine.onSuccess { first ->
        val pool = QuickJsExecutor.Pool(jsCode, fetchBase).apply {
            // Counts the first engine as already created, so the pool starts at one.
            started = 1
            made.add(first)
            // Queued as free so the first caller reuses it instead of building another.
            free.trySend(first)
        }
        synchronized(QuickJsExecutor.engineLock) {
            // Replaces any earlier pool for this module, and is published only once it holds its
            // engine.
            QuickJsExecutor.pools[moduleId] = pool
        }
    }
    engine.onFailure {
        TrackLog.e("BitChord", "  ✗ loadModule FAILED for $moduleId: ${it.message}", it)
    }
    return engine.map { }
}
