package com.music.bitchord.playback

import androidx.media3.datasource.cache.CacheWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.job

/**
 * Runs [writer] to completion, cancelling it when the surrounding job is cancelled first.
 */
@OptIn(InternalCoroutinesApi::class)
internal suspend fun CoroutineScope.pullCache(writer: CacheWriter) {
    // Cancels the writer as soon as the job is cancelled, while cache() is still running.
    val handle = coroutineContext.job.invokeOnCompletion(onCancelling = true) { writer.cancel() }
    try {
        writer.cache()
    } finally {
        // Disposed so a later completion no longer touches the finished writer.
        handle.dispose()
    }
}
