/*
 * Marks the song as running at zero progress in both the active map and the session before any
 * work starts. It then prepares a plan, retitles the session from the plan's track and transfers
 * the file.
 */
package com.music.bitchord.download

import android.content.Context
import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.model.Song
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

// Runs one download: cancellation clears the entry, any other failure is logged
// and reported as failed.
internal suspend fun runDownload(
    song: Song,
    context: Context,
) {
    val id = song.videoId
    Downloads._active.update { it + (id to DownloadState.Running(0f)) }
    DownloadSession.running(id, 0f)
    try {
        val plan =
            com.music.bitchord.download.Downloads
                .prepare(context, song)
        DownloadSession.retitle(id, plan.track)
        com.music.bitchord.download.Downloads
            .transfer(context, song, plan)
    } catch (e: CancellationException) {
        // Cancellation only clears the entry and rethrows, so it never shows up as a failed
        // download.
        com.music.bitchord.download.Downloads
            .clear(id)
        throw e
    } catch (e: Exception) {
        DebugLog.w("BitChord", "download failed for $id: ${e.message}", e)
        com.music.bitchord.download.Downloads
            .fail(
                id,
                com.music.bitchord.download.Downloads
                    .friendly(e),
            )
    }
}
