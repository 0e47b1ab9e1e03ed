/*
 * Requests 24 autoplay tracks seeded by a song and applies them only if, after the suspended load,
 * no newer play request arrived and the manual queue is unchanged. If the seed is the current
 * item, the queue is trimmed to it and the tracks follow it. Otherwise the seed plus the tracks
 * replace the queue. All queue edits sit between beginRadioQueue and commitRadioQueue.
 */
package com.music.bitchord

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.beginRadioQueue
import com.music.bitchord.playback.commitRadioQueue
import com.music.bitchord.playback.fromAutoplay
import com.music.bitchord.playback.loadAutoplayTracks
import com.music.bitchord.playback.playSongs
import com.music.bitchord.playback.toMediaItem

suspend fun startRadio(
    song: Song,
    request: Int,
    context: Context,
    controller: MediaController,
    originalManualQueue: List<String>,
    playerDocked: Boolean,
    playRequestGeneration: MutableIntState,
    activeRadioSeed: MutableState<Pair<String, String>?>,
    showNowPlaying: MutableState<Boolean>,
) {
    val seed = song.copy(radioName = song.title)
    val result = loadAutoplayTracks(listOf(seed), seed, 24)
    // Failure and an empty result both toast only while this request is still the latest, so
    // superseded requests end silently.
    if (result.isFailure) {
        if (request == playRequestGeneration.intValue) {
            Toast.makeText(context, R.string.couldnt_load_tracks, Toast.LENGTH_SHORT).show()
        }
        return
    }
    val songs = result.getOrThrow()
    if (songs.isEmpty()) {
        if (request == playRequestGeneration.intValue) {
            Toast.makeText(context, R.string.couldnt_load_tracks, Toast.LENGTH_SHORT).show()
        }
        return
    }

    // Media IDs of items not marked fromAutoplay, compared in order against the caller's earlier
    // snapshot.
    val activeManualQueue = (0 until controller.mediaItemCount)
        .map { controller.getMediaItemAt(it) }
        .filter { item -> !item.fromAutoplay }
        .map { it.mediaId }
    // Drop the result if a newer play request or a queue edit happened while loading.
    if (
        request != playRequestGeneration.intValue ||
        activeManualQueue != originalManualQueue
    ) {
        return
    }

    controller.beginRadioQueue()
    val currentIndex = controller.currentMediaItemIndex
    val currentItem = controller.currentMediaItem
    // Keeps the seed playing uninterrupted. For example, index 3 of 6 removes 4..5 and then 0..2,
    // leaving the seed at 0 so the tracks insert at 1.
    if (currentIndex >= 0 && currentItem?.mediaId == song.videoId) {
        if (currentIndex + 1 < controller.mediaItemCount) {
            controller.removeMediaItems(currentIndex + 1, controller.mediaItemCount)
        }
        if (currentIndex > 0) controller.removeMediaItems(0, currentIndex)
        controller.addMediaItems(1, songs.map { it.toMediaItem() })
        activeRadioSeed.value = song.videoId to song.title
    } else {
        // The seed pair is set only when the radio continues an already-playing seed.
        activeRadioSeed.value = null
        playSongs(controller, listOf(seed) + songs, startIndex = 0)
    }
    controller.commitRadioQueue()

    Toast.makeText(
        context,
        context.getString(R.string.radio_started, song.title),
        Toast.LENGTH_SHORT,
    ).show()
    if (!playerDocked) showNowPlaying.value = true
}
