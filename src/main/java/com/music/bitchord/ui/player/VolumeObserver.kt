/*
 * Builds a content observer that, on each change, rereads the music stream volume and stores it as
 * a fraction of maxVolume.
 */
package com.music.bitchord.ui.player

import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import androidx.compose.runtime.MutableFloatState

internal fun playerVolumeObserver(
    audioManager: AudioManager?,
    maxVolume: Int,
    systemVolume: MutableFloatState,
    handler: Handler
): ContentObserver = object : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // Nothing is written when audioManager is null.
        audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)?.let { current ->
            systemVolume.floatValue = current.toFloat() / maxVolume
        }
    }
}
