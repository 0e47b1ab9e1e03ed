package com.music.bitchord.data.stats

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The per-month listening record, the part of the app's data that backups carry: plays and
 * listened time by month ("yyyy-MM"), kept in one JSON file in the app's files.
 */
object ListeningRecord {
    @Serializable
    data class Month(val plays: Int, val listenedMs: Long)

    private fun file(context: Context) = File(context.filesDir, "listening_record.json")

    /** Counts one finished listen of [playedMs] in the month of [atMs]; the playback service calls it. */
    suspend fun add(context: Context, playedMs: Long, atMs: Long = System.currentTimeMillis()) =
        withContext(Dispatchers.IO) {
            synchronized(this@ListeningRecord) {
                val month = SimpleDateFormat("yyyy-MM", Locale.ROOT).format(Date(atMs))
                val months = months(context)
                val old = months[month] ?: Month(0, 0)
                write(context, months + (month to Month(old.plays + 1, old.listenedMs + playedMs)))
            }
        }

    fun months(context: Context): Map<String, Month> = synchronized(this) {
        file(context).takeIf { it.exists() }?.let { Json.decodeFromString<Map<String, Month>>(it.readText()) }.orEmpty()
    }

    /** Takes [restored] months in place of the same months here; the others stay. */
    fun restore(context: Context, restored: Map<String, Month>) = synchronized(this) {
        write(context, months(context) + restored)
    }

    private fun write(context: Context, months: Map<String, Month>) =
        file(context).writeText(Json.encodeToString(months))
}
