/*
 * Reads the current NerdStats value and formats it with the song through TrackLog, then puts the
 * text on the clipboard and shows a toast with the line count.
 */
package com.music.bitchord

import android.content.Context
import android.widget.Toast

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.music.bitchord.data.NerdStats
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.model.Song

/** Builds the track log for [song] and copies it to the clipboard. */
internal suspend fun copyTrackLog(song: Song, clipboard: ClipboardManager, context: Context) {
    val snapshot = NerdStats.current.value
    val log = TrackLog.forTrack(song, snapshot)
    clipboard.setText(AnnotatedString(log))
    // Counting over lineSequence includes a final empty line after a trailing newline, and that
    // count picks the plural form.
    val lines = log.lineSequence().count()
    Toast.makeText(
        context,
        context.resources.getQuantityString(R.plurals.log_copied_line_count, lines, lines),
        Toast.LENGTH_SHORT,
    ).show()
}
