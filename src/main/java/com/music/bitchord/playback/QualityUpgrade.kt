package com.music.bitchord.playback

import com.music.bitchord.data.sources.SourceKind
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.StreamRequest
import com.music.bitchord.data.sources.TrackMatcher
import java.util.concurrent.ConcurrentHashMap

/**
 * A better copy of a playing YouTube track: a lossless stream from another source. A look stays pending from its start until
 * [settle]; an upgrade proved but not swapped in is shelved for the track's next play.
 */
object QualityUpgrade {
    private val targets = ConcurrentHashMap<String, TrackMatcher.Target>()
    private val pending = ConcurrentHashMap.newKeySet<String>()
    private val shelf = ConcurrentHashMap<String, SourceStream>()

    /** Names the track [mediaId] stands for, which the look searches for. */
    fun offer(mediaId: String, target: TrackMatcher.Target) {
        targets[mediaId] = target
    }

    fun isPending(mediaId: String): Boolean = mediaId in pending

    fun settle(mediaId: String) {
        pending.remove(mediaId)
    }

    fun shelve(mediaId: String, stream: SourceStream) {
        shelf[mediaId] = stream
    }

    fun shelved(mediaId: String): SourceStream? = shelf.remove(mediaId)

    /**
     * Looks across the other sources for a lossless copy; with [playingSeconds] the match must
     * have the playing track's length. Null when there is none.
     */
    suspend fun lookAgain(mediaId: String, playingSeconds: Int?): SourceStream? {
        val target = targets[mediaId] ?: return null
        val sources = SourceRegistry.activeForPlayback().filter { it.kind != SourceKind.YOUTUBE }
        if (sources.isEmpty()) return null
        pending += mediaId
        return SourceResolver.bestAcross(
            sources,
            target.copy(durationSec = playingSeconds ?: target.durationSec),
            StreamRequest.Lossless,
            waitForAll = true,
            strictLength = playingSeconds != null,
            requireSharedArtist = true,
        ) { _, stream -> stream.format.isLossless == true }?.second
            .also { if (it == null) settle(mediaId) }
    }
}
