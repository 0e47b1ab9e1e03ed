package com.music.bitchord.data.sources

import com.music.bitchord.data.model.Song

/**
 * YouTube Music's place in the user's source order: the others rank against it. Its own search
 * and streams run through YtMusicRepository and StreamResolver, which this build lacks so far.
 */
class YouTubeSource(config: SourceConfig) : MusicSource(config) {
    override suspend fun search(query: String, limit: Int, waitForAll: Boolean): List<Song> =
        throw UnsupportedOperationException("YouTube Music search runs through YtMusicRepository")

    override suspend fun stream(trackId: String, request: StreamRequest): SourceStream? =
        throw UnsupportedOperationException("YouTube Music streams run through StreamResolver")

    override suspend fun health(): SourceHealth =
        throw UnsupportedOperationException("YouTube Music is checked through YtMusicRepository")
}
