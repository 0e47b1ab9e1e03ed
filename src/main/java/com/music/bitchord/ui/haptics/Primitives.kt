package com.music.bitchord.ui.haptics

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.annotation.RequiresApi

/**
 * Haptics built from VibrationEffect's composition primitives.
 */
@RequiresApi(30)
internal object Primitives {
    /** Whether the vibrator supports the tick and click primitives. */
    fun supportedBy(vibrator: Vibrator): Boolean =
        vibrator.areAllPrimitivesSupported(
            VibrationEffect.Composition.PRIMITIVE_TICK,
            VibrationEffect.Composition.PRIMITIVE_CLICK,
        )

    /** Builds [beats] as one composition, each beat delayed by its gapMs
     * after the previous primitive. */
    fun compose(beats: List<Beat>): VibrationEffect {
        // Beats play in list order, and each gapMs is waited after the previous primitive
        // finishes, so Expand runs tick, 12 ms, tick, 12 ms, click.
        var composition = VibrationEffect.startComposition()
        // addPrimitive takes a scale in 0..1 and a non-negative delay in whole milliseconds; the
        // rhythms stay within 0.30–0.90 and gaps of 12–22 ms.
        beats.forEach { beat ->
            composition = composition.addPrimitive(
                beat.kind.primitive,
                beat.scale,
                beat.gapMs.toInt(),
            )
        }
        return composition.compose()
    }

    private val Beat.Kind.primitive: Int
        get() = when (this) {
            Beat.Kind.Click   -> VibrationEffect.Composition.PRIMITIVE_CLICK
            // PRIMITIVE_LOW_TICK needs API 31; before that PRIMITIVE_TICK stands in.
            Beat.Kind.LowTick -> if (Build.VERSION.SDK_INT >= 31) VibrationEffect.Composition.PRIMITIVE_LOW_TICK else VibrationEffect.Composition.PRIMITIVE_TICK
            Beat.Kind.Tick    -> VibrationEffect.Composition.PRIMITIVE_TICK
        }
}
