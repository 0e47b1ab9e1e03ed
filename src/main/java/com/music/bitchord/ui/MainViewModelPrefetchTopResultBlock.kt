package com.music.bitchord.ui

import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.TrackMatcher
import com.music.bitchord.playback.StreamChoice

/**
 * Body of [MainViewModel.prefetchTopResult]: resolves a substitute source
 * for [song], else its regular stream, ahead of playback. Any failure is
 * swallowed.
 */
internal suspend fun prefetchTopResultBlock(song: Song) {
    // Every failure, from matching or stream resolution, ends here silently.
    runCatching {
        // A matched substitute is remembered for the video id; without one
        // the regular stream is resolved instead.
        if (SourceRegistry.parseTrackKey(song.videoId) == null) {
            val target = TrackMatcher.Target(
                title = song.title,
                artist = song.artist,
                durationSec = TrackMatcher.secondsOf(song.durationText),
                album = song.albumName,
                explicit = song.isExplicit,
                isVideo = song.isVideo,
            )
            val substitute = SourceResolver.prefetchSubstitute(target)
            if (substitute != null) {
                StreamChoice.remember(song.videoId, substitute, verified = true)
            } else {
                // The resolved stream is discarded here; the call is made only for its effect
                // ahead of playback.
                StreamResolver.resolve(song.videoId)
            }
        }
    }
}
