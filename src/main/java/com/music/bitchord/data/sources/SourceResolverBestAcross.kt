package com.music.bitchord.data.sources

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

/**
 * Match [target] against [sources] (all in parallel) and pick the best stream under [request].
 *
 * - [waitForAll] = true is **best-of-all**: every source is consulted and the best accepted
 *   format wins.
 * - [waitForAll] = false is **fast-first**: as soon as a batch of finished sources yields a
 *   stream that passes [accept], the best of it is taken and the rest are cancelled.
 *
 * `accept` is a per-candidate predicate applied before a stream is ranked.
 *
 * Sources still running are cancelled when this returns or fails.
 */
internal suspend fun CoroutineScope.bestAcrossCandidates(
    sources: List<MusicSource>,
    accept: (MusicSource, SourceStream) -> Boolean,
    waitForAll: Boolean,
    target: TrackMatcher.Target,
    request: StreamRequest,
    strictLength: Boolean,
    requireSharedArtist: Boolean,
): Pair<MusicSource, SourceStream>? {
    val jobs = sources.map { source ->
        async {
            source to SourceResolver.matchAndStream(source, target, request, waitForAll, strictLength, requireSharedArtist)
        }
    }.toMutableList()
    var best: Pair<MusicSource, SourceStream>? = null
    try {
        while (jobs.isNotEmpty()) {
            // Wait for whichever source answers first, then take any others that have also
            // already finished — so simultaneous results all count before we apply policy.
            val first = select<Deferred<Pair<MusicSource, SourceStream?>>> {
                jobs.forEach { d -> d.onAwait { d } }
            }
            val batch = buildList {
                add(first)
                // The identity check keeps first from being added twice; isCompleted gathers
                // sources that finished alongside it.
                jobs.forEach { d -> if (d !== first && d.isCompleted) add(d) }
            }
            // Finished jobs must leave the list, or the next select would pick an already
            // completed one again and loop forever.
            jobs.removeAll(batch.toSet())
            for (d in batch) {
                // Batch members are complete, so this never suspends; a source that threw rethrows
                // here, and the finally cancels the rest.
                val (source, stream) = d.await()
                if (stream == null || !accept(source, stream)) continue
                // Keep whichever accepted stream has the better format.
                if (SourceResolver.isBetter(stream.format, best?.second?.format)) best = source to stream
            }
            // The break waits for the whole batch, so fast-first still takes the best of
            // simultaneous results.
            if (best != null && !waitForAll) break // fast-first
        }
    } finally {
        jobs.forEach { it.cancel() }
    }
    return best
}
