/*
 * Tracks every cache span in a set ordered from least recently touched, plus a running byte total,
 * and removes the oldest spans whenever the total, with any pending write, exceeds maxBytes. The
 * CacheEvictor callbacks keep the set and the total in step. setMaxBytes only changes the budget;
 * applyNow enforces it at once.
 */
package com.music.bitchord.playback

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheEvictor
import androidx.media3.datasource.cache.CacheSpan
import java.util.TreeSet

/** Least-recently-used eviction under a budget that can change while the cache is open. */
@OptIn(UnstableApi::class)
class DynamicLruCacheEvictor(private var maxBytes: Long) : CacheEvictor {
    /**
     * Spans touched in the same millisecond fall back to their own ordering, so two distinct spans
     * never compare as equal and the TreeSet keeps both.
     */
    private val spans = TreeSet<CacheSpan> { a, b ->
        compareValues(a.lastTouchTimestamp, b.lastTouchTimestamp).takeIf { it != 0 } ?: a.compareTo(b)
    }
    private var size = 0L

    fun setMaxBytes(bytes: Long) {
        maxBytes = bytes
    }

    /** Evicts down to the budget now, e.g. after it shrank; SimpleCache's lock guards the spans. */
    fun applyNow(cache: Cache) = synchronized(cache) { evict(cache, 0) }

    override fun requiresCacheSpanTouches() = true

    override fun onCacheInitialized() {}

    override fun onStartFile(cache: Cache, key: String, position: Long, length: Long) {
        if (length != C.LENGTH_UNSET.toLong()) evict(cache, length)
    }

    override fun onSpanAdded(cache: Cache, span: CacheSpan) {
        spans += span
        size += span.length
        evict(cache, 0)
    }

    override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
        spans -= span
        size -= span.length
    }

    /**
     * A touch changes the timestamp that orders the set, so the old span is taken out and the new
     * one inserted at its new place.
     */
    override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
        onSpanRemoved(cache, oldSpan)
        onSpanAdded(cache, newSpan)
    }

    private fun evict(cache: Cache, required: Long) {
        // Each removeSpan comes back through onSpanRemoved and lowers size, which is what ends the
        // loop. For example, with a budget of 100, a size of 90 and a 20-byte write starting, the
        // oldest spans go until size is 80 or less.
        while (size + required > maxBytes && spans.isNotEmpty()) cache.removeSpan(spans.first())
    }
}
