package com.music.bitchord.download

import com.music.bitchord.data.lyrics.LyricsRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.sources.TrackMatcher
import java.util.Locale

/** The lyrics a download carries, from the lyrics sources the user enabled. */
object LyricsTag {
    /** Lyrics as a tag holds them: LRC text, a "[mm:ss.xx]" time before each line. */
    class Embeddable(val text: String)

    suspend fun forTrack(track: Song): Embeddable? {
        val lines = LyricsRepository.lyrics(
            track.videoId,
            track.title,
            track.artist,
            (TrackMatcher.secondsOf(track.durationText) ?: 0) * 1000L,
            track.albumName,
            AppSettings.lyricsSources.value,
            AppSettings.lyricsSourceOrder.value,
            AppSettings.prioritizeSyllableSync.value,
        )?.lines ?: return null
        return Embeddable(lines.joinToString("\n") { String.format(Locale.ROOT, "[%02d:%05.2f]%s", it.timeMs / 60_000, it.timeMs % 60_000 / 1000.0, it.text) })
    }
}
