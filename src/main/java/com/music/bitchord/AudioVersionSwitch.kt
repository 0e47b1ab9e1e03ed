/*
 * Replaces the queue item at index with its resolved audio version while keeping position and play
 * state. The busy flag is up only during resolution. The swap is abandoned if resolution fails,
 * returns the same video, or the current item changed meanwhile. On success, the original song and
 * the new id go into the caller's state before the replacement.
 */
package com.music.bitchord

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.toMediaItem

internal suspend fun switchAudioVersion(
    song: Song,
    controller: MediaController,
    index: Int,
    switchingAudioVersion: MutableState<Boolean>,
    convertedFromVideo: MutableState<Song?>,
    convertedAudioId: MutableState<String?>
) {
    val originId = song.videoId
    switchingAudioVersion.value = true
    TrackLog.d("Player", "audio switch requested for '${song.title}'", song.videoId)
    // runCatching turns any exception from resolution into null, which is handled like a missing
    // result.
    val audio = runCatching {
        YtMusicRepository.resolveAudio(song)
    }.getOrNull()
    switchingAudioVersion.value = false
    if (audio == null || audio.videoId == song.videoId) {
        TrackLog.w("Player", "audio switch found no distinct official song", song.videoId)
        return
    }
    // The listener may have moved on while the audio version was being resolved
    if (controller.currentMediaItemIndex != index || controller.currentMediaItem?.mediaId != originId) {
        TrackLog.d("Player", "audio switch discarded; listener changed track", song.videoId)
        return
    }
    // These are read before the replacement so that seekTo and play can restore them afterwards.
    val resume = controller.currentPosition
    val wasPlaying = controller.isPlaying
    convertedFromVideo.value = song
    convertedAudioId.value = audio.videoId
    TrackLog.d("Player", "audio switch applying '${audio.title}' (${audio.videoId})", originId)
    controller.replaceMediaItem(index, audio.copy(isConverted = true).toMediaItem())
    controller.seekTo(index, resume)
    if (wasPlaying) controller.play()
}
