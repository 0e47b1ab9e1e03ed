package com.music.bitchord.ui.haptics

import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager

/** A vibrator that plays haptic rhythms as composition primitives (API 30+, see [of]). */
class HapticDevice private constructor(private val vibrator: Vibrator) {
    fun play(haptic: Haptic) {
        vibrator.vibrate(Primitives.compose(rhythmOf(haptic)))
    }

    companion object {
        /** The device's vibrator where it has the tick and click primitives, null otherwise. */
        fun of(context: Context): HapticDevice? {
            if (Build.VERSION.SDK_INT < 30) return null
            val vibrator = if (Build.VERSION.SDK_INT >= 31) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                context.getSystemService(Vibrator::class.java)
            }
            return vibrator?.takeIf { it.hasVibrator() && Primitives.supportedBy(it) }?.let(::HapticDevice)
        }
    }
}
