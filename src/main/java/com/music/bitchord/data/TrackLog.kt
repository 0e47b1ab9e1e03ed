package com.music.bitchord.data

import android.util.Log
import com.music.bitchord.data.model.Song
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asContextElement

/**
 * Log lines kept per track, so that "copy track log" can hand over what happened to one song.
 * A line belongs to the video id passed with it, or else to the track named by the [about]
 * context it runs in; lines with neither only reach the system log.
 */
object TrackLog {
    private const val MAX_TRACKS = 40
    private const val MAX_LINES = 400

    private val aboutTrack = ThreadLocal<String?>()

    // Access order, so the least recently logged track is dropped first.
    private val lines = LinkedHashMap<String, ArrayDeque<String>>(16, 0.75f, true)

    /** Coroutine context under which every line is logged about [videoId]. */
    fun about(videoId: String): CoroutineContext = aboutTrack.asContextElement(videoId)

    fun d(tag: String, message: String, videoId: String? = null) = log(Log.DEBUG, tag, message, videoId, null)

    fun i(tag: String, message: String, videoId: String? = null) = log(Log.INFO, tag, message, videoId, null)

    fun w(tag: String, message: String, videoId: String? = null) = log(Log.WARN, tag, message, videoId, null)

    fun e(tag: String, message: String, t: Throwable? = null, videoId: String? = null) =
        log(Log.ERROR, tag, message, videoId, t)

    private fun log(priority: Int, tag: String, message: String, videoId: String?, t: Throwable?) {
        Log.println(priority, tag, if (t == null) message else message + "\n" + Log.getStackTraceString(t))
        val id = videoId ?: aboutTrack.get() ?: return
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(Date())
        val line = "$time ${"VDIWE"[priority - Log.VERBOSE]} $tag: $message" + (t?.let { " ($it)" } ?: "")
        synchronized(lines) {
            val track = lines.getOrPut(id) { ArrayDeque() }
            track.addLast(line)
            if (track.size > MAX_LINES) track.removeFirst()
            if (lines.size > MAX_TRACKS) lines.remove(lines.keys.first())
        }
    }

    /** The text "copy track log" puts on the clipboard: the song, its stats, then its lines. */
    fun forTrack(song: Song, stats: NerdStats.Stats): String = buildString {
        appendLine("${song.title} — ${song.artist} (${song.videoId})")
        song.albumName?.let { appendLine("Album: $it") }
        song.durationText?.let { appendLine("Duration: $it") }
        song.sourceQuality?.let { appendLine("Source quality: $it") }
        song.localUri?.let { appendLine("File: $it") }
        if (stats.raceMediaId == song.videoId) {
            appendLine(
                when {
                    stats.raceRunning -> "Lossless race: running"
                    stats.raceTookMs != null -> "Lossless race: took ${stats.raceTookMs} ms"
                    else -> "Lossless race: ended"
                },
            )
        }
        val logged = synchronized(lines) { lines[song.videoId]?.toList().orEmpty() }
        if (logged.isEmpty()) append("No log lines for this track.") else append(logged.joinToString("\n"))
    }
}
