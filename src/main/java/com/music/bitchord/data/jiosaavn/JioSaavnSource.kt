/*
 * Adapts the JioSaavn service to the music-source interface: search results become Songs keyed
 * through SourceRegistry.trackKey with this config's id, streams are AAC at 320 or 160 kbps, and
 * health runs a one-result search inside probe.
 */
package com.music.bitchord.data.jiosaavn

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.MusicSource
import com.music.bitchord.data.sources.SourceConfig
import com.music.bitchord.data.sources.SourceHealth
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.StreamFormat
import com.music.bitchord.data.sources.StreamRequest

/** JioSaavn: AAC at 320 kbps, or 160 kbps when the request is capped below that. */
class JioSaavnSource(config: SourceConfig) : MusicSource(config) {
    override suspend fun search(query: String, limit: Int, waitForAll: Boolean): List<Song> =
        JioSaavnService.search(query, limit).map { it.toSong(SourceRegistry.trackKey(configId, it.id)) }

    override suspend fun stream(trackId: String, request: StreamRequest): SourceStream? {
        // Only a Capped request under 320 gets 160; e.g. maxKbps 256 picks 160, while maxKbps 320,
        // Lossless or any other request picks 320.
        val kbps = if (request is StreamRequest.Capped && request.maxKbps < 320) 160 else 320
        val url = JioSaavnService.streamUrl(trackId, kbps) ?: return null
        // belowRequest is set only for a Lossless request, since the stream handed back is always
        // AAC.
        return SourceStream(url, StreamFormat("aac", kbps), belowRequest = request is StreamRequest.Lossless)
    }

    override suspend fun health(): SourceHealth = probe {
        JioSaavnService.search("a", 1)
        null
    }
}
