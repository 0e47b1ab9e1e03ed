package com.music.bitchord.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.music.bitchord.R
import com.music.bitchord.data.stats.Backup

// importBackup restores a backup file from the chosen Uri and reports the
// imported months and their origin as a status line.
internal suspend fun importBackup(context: Context, source: Uri, importStatus: MutableState<String>) {
    // The earlier status stays shown until the import finishes.
    val result = Backup.importFrom(context, source)
    // The success text shows the month count and summary.from. A failure without a message falls
    // back to the unknown-error text.
    importStatus.value = result.fold(
        onSuccess = { summary ->
            context.getString(
                R.string.import_succeeded,
                countOfMonths(context, summary.months),
                summary.from,
            )
        },
        onFailure = { error ->
            context.getString(
                R.string.import_failed,
                error.message ?: context.getString(R.string.unknown_error),
            )
        },
    )
}
