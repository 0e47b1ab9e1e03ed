/*
 * Writes the lyrics lines, their source and a checked flag into the view model state for one
 * track.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.lyrics.EmbeddedLyrics
import com.music.bitchord.data.lyrics.LyricsRepository
import com.music.bitchord.data.lyrics.LyricsSource
import com.music.bitchord.data.settings.AppSettings

/**
 * Resolution order: embedded file lyrics when [localUri] exposes them, otherwise the
 * configured source order ([com.music.bitchord.data.lyrics.LyricsSource]) from settings.
 */
internal suspend fun MainViewModel.loadLyrics(
    localUri: String?,
    durationMs: Long,
    videoId: String,
    title: String,
    artist: String,
    album: String,
    sources: Set<LyricsSource>,
) {
    if (localUri != null) {
        EmbeddedLyrics.forUri(getApplication(), localUri)?.let { embedded ->
            _lyrics.value = embedded
            // Embedded lyrics have no repository source, so the source is set to null.
            _lyricsSource.value = null
            _lyricsChecked.value = true
            return
        }
    }
    // A zero or negative duration stops here and clears lyricsFor, leaving the lyrics state
    // untouched and not marked checked.
    if (durationMs <= 0L) {
        lyricsFor = null
        return
    }
    val order = AppSettings.lyricsSourceOrder.value
    val prioritizeSyllable = AppSettings.prioritizeSyllableSync.value
    // A null result still sets checked to true, with null lines and source.
    LyricsRepository.lyrics(videoId, title, artist, durationMs, album, sources, order, prioritizeSyllable)
        .also {
            _lyrics.value = it?.lines
            _lyricsSource.value = it?.source
            _lyricsChecked.value = true
        }
}
