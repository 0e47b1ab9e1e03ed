package com.music.bitchord.playback

import androidx.media3.exoplayer.ExoPlayer

/** Release the probing [audition] player. */
internal fun releaseAudition(audition: ExoPlayer) {
  // After release this player must not be used again.
  audition.release()
}
