package com.music.bitchord.data.stats

import android.content.Context
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Backup of the [ListeningRecord] to a file the user picks: JSON naming the device it came
 * from and the months. An import takes the file's months in place of the same months here.
 */
object Backup {
    data class ImportSummary(val months: Int, val from: String)

    @Serializable
    private data class BackupFile(val from: String, val months: Map<String, ListeningRecord.Month>)

    /** Writes the record to [target]; the value is the number of months written. */
    suspend fun exportTo(context: Context, target: Uri): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val months = ListeningRecord.months(context)
            val text = Json.encodeToString(BackupFile(Build.MODEL, months))
            val out = context.contentResolver.openOutputStream(target, "wt") ?: error("cannot write $target")
            out.use { it.write(text.encodeToByteArray()) }
            months.size
        }
    }

    suspend fun importFrom(context: Context, source: Uri): Result<ImportSummary> = withContext(Dispatchers.IO) {
        runCatching {
            val input = context.contentResolver.openInputStream(source) ?: error("cannot read $source")
            val backup = Json.decodeFromString<BackupFile>(input.use { it.readBytes().decodeToString() })
            ListeningRecord.restore(context, backup.months)
            ImportSummary(backup.months.size, backup.from)
        }
    }
}
