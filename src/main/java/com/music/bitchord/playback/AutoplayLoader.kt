/*
 * Fetches autoplay suggestions and appends them to the player queue. The suggestions are seeded by
 * the songs already in the queue, plus the service's session history when no-repeat is on. They
 * are added only if the seed track is still current and autoplay is still enabled. With no-repeat
 * on, appended songs join the session history, so later runs seed with them too.
 */
package com.music.bitchord.playback

import androidx.media3.exoplayer.ExoPlayer
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings

/**
 * Loads autoplay suggestions for the current track and appends them to
 * the player queue while that track is still the current one.
 */
internal class AutoplayLoader(
    private val exoPlayer: ExoPlayer,
    private val service: PlaybackService,
    private val current: Song,
    private val needed: Int,
) {
    suspend fun run() {
        // The queue is read before loading suggestions, so the seed reflects the queue as it stood
        // when the run began.
        val queueSongs = (0 until exoPlayer.mediaItemCount).map { idx ->
            toSong(exoPlayer.getMediaItemAt(idx))
        }
        val seed = if (AppSettings.dontRepeatSuggestions.value) {
            queueSongs + service.sessionSongHistory
        } else {
            queueSongs
        }
        loadAutoplayTracks(seed, current, needed).onSuccess { discovered ->
            val p = service.player
            if (p != null && AppSettings.autoplay.value) {
                // Autoplay and the current item are read again after loading, so results are
                // dropped if the user moved to another track or turned autoplay off.
                if (p.currentMediaItem?.mediaId == current.videoId) {
                    p.addMediaItems(discovered.map { toMediaItem(it) })
                    if (AppSettings.dontRepeatSuggestions.value) {
                        service.sessionSongHistory.addAll(discovered)
                    }
                }
            }
        }.onFailure { e ->
            TrackLog.w("BitChord", "notification autoplay failed: ${e.message}", current.videoId)
        }
    }
}
