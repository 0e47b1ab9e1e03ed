package com.music.bitchord.data.sources

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song

/**
 * YouTube Music's place in the user's source order: the others rank against it. Its tracks keep
 * their plain video ids, so search and streams run through YtMusicRepository and StreamResolver.
 */
class YouTubeSource(config: SourceConfig) : MusicSource(config) {
    override suspend fun search(query: String, limit: Int, waitForAll: Boolean): List<Song> =
        YtMusicRepository.search(query, SearchFilter.SONGS).getOrThrow()
            .filterIsInstance<SearchResult.Track>().map { it.song }.take(limit)

    override suspend fun stream(trackId: String, request: StreamRequest): SourceStream? =
        StreamResolver.resolveUncached(trackId).let {
            // YouTube serves Opus in WebM and AAC in MP4.
            SourceStream(it.url, StreamFormat(if ("webm" in it.mime) "opus" else "aac", it.kbps))
        }

    override suspend fun health(): SourceHealth = probe {
        YtMusicRepository.searchSuggestions("a").getOrThrow()
        null
    }
}
