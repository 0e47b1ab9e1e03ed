/*
 * Runs the better-copy search only after any first pass has finished; a null job means no wait.
 */
package com.music.bitchord.playback

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.Job

internal suspend fun swapInAwaitFirstPass(firstPass: Job?, svc: PlaybackService, p: ExoPlayer) {
    firstPass?.join()
    svc.lookForBetterCopy(p)
}
