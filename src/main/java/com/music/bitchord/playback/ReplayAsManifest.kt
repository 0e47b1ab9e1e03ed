/*
 * Discards cached audio off the main thread, then on Main puts the declared item in place of the
 * playing one and re-prepares it at the saved position.
 */
package com.music.bitchord.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaybackService.replayAsManifest(
    uri: Uri?,
    mediaId: String,
    declared: MediaItem,
    position: Long,
) {
    // Drop the cached copy.
    uri?.let { withContext(Dispatchers.IO) { AudioCache.discard(it) } }

    withContext(Dispatchers.Main) {
        val live = player ?: return@withContext
        // Stops if another track became current during the discard.
        if (live.currentMediaItem?.mediaId != mediaId) return@withContext
        live.replaceMediaItem(live.currentMediaItemIndex, declared)
        live.seekTo(live.currentMediaItemIndex, position)
        live.prepare()
    }
}
