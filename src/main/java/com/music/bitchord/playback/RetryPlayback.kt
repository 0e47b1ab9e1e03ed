package com.music.bitchord.playback

import com.music.bitchord.data.TrackLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resume at the recorded position, but only if the track is still what
// is playing.
internal suspend fun PlaybackService.retryPlayback(mediaId: String, position: Long) {
    // Player calls run on the main thread; suspending here lets the caller stay on any dispatcher.
    withContext(Dispatchers.Main) {
        val live = player ?: return@withContext
        if (live.currentMediaItem?.mediaId != mediaId) return@withContext
        TrackLog.d("BitChord", "retrying $mediaId from ${position}ms")
        // Set before prepare so the retry is marked before any new error arrives.
        retryingMediaId = mediaId
        live.seekTo(live.currentMediaItemIndex, position)
        live.prepare()
    }
}
