/*
 * Finds lyric lines for a song, trying lyrics embedded in its local file before the repository and
 * its configured sources. It stores them on the service on the main thread and refreshes the
 * subtitle when playing.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.lyrics.EmbeddedLyrics
import com.music.bitchord.data.lyrics.LyricsRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads lyrics for the current track, from embedded tags first and
 * otherwise from [LyricsRepository], for the notification subtitle.
 */
internal class LyricsLoader(
    private val currentSong: Song,
    private val service: PlaybackService,
    private val trackDurationMs: Long,
) {
    suspend fun run() {
        val embedded = currentSong.localUri?.let { EmbeddedLyrics.forUri(service, it) }
        // The repository is asked only when no embedded lyrics were found; if both give nothing,
        // lines stays null, and that null is still written to the service.
        val lines = embedded ?: LyricsRepository.lyrics(
            currentSong.videoId,
            currentSong.title,
            currentSong.artist,
            trackDurationMs,
            currentSong.albumName,
            AppSettings.lyricsSources.value,
            AppSettings.lyricsSourceOrder.value,
            AppSettings.prioritizeSyllableSync.value,
        )?.lines
        withContext(Dispatchers.Main) {
            service.serviceLyrics = lines
            if (service.player?.isPlaying == true) service.updateLyricSubtitle()
        }
    }
}
