/*
 * Exports a backup to a chosen Uri and publishes a localized outcome message through a Compose
 * state; because it is suspend, it must run in a coroutine.
 */
package com.music.bitchord.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.music.bitchord.R
import com.music.bitchord.data.stats.Backup

// exportBackup writes a backup to the chosen Uri and reports the outcome
// as a status line.
internal suspend fun exportBackup(context: Context, target: Uri, exportStatus: MutableState<String>) {
    val result = Backup.exportTo(context, target)
    // Success formats the returned month count with countOfMonths; failure shows the exception
    // message, or the unknown-error string when that message is null.
    exportStatus.value = result.fold(
        onSuccess = { months ->
            context.getString(
                R.string.export_succeeded,
                countOfMonths(context, months),
            )
        },
        onFailure = { error ->
            context.getString(
                R.string.export_failed,
                error.message ?: context.getString(R.string.unknown_error),
            )
        },
    )
}
