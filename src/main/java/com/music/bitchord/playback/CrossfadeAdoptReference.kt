/*
 * Binds the given service's adoptPlayer into a plain two-player function value.
 */
package com.music.bitchord.playback

import androidx.media3.exoplayer.ExoPlayer

internal fun CrossfadeAdoptReference(receiver: PlaybackService): (ExoPlayer, ExoPlayer) -> Unit = receiver::adoptPlayer
