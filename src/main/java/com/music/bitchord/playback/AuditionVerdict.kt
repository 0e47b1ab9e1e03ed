package com.music.bitchord.playback

import androidx.media3.exoplayer.ExoPlayer

import com.music.bitchord.data.sources.SourceStream

/**
 * Judge the background [audition] of [stream] over the duration of the swap
 * point [at] via [PlaybackService.auditionVerdict].
 */
internal fun PlaybackService.auditionUpgradeVerdict(
  audition: ExoPlayer,
  at: PlaybackService.SwapPoint,
  stream: SourceStream,
): PlaybackService.Audition =
  auditionVerdict(audition, at.duration, stream)
