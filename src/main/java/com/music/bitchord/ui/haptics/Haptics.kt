package com.music.bitchord.ui.haptics

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Plays the semantic haptics on the [HapticDevice] for the application
 * context, if there is one. rememberHaptics() builds one tied to the
 * composition's context.
 */
class Haptics(context: Context) {
    /**
     * Only the application context is kept, so a Haptics remembered by a composition does not hold
     * on to an Activity after it is gone.
     */
    private val app = context.applicationContext

    fun play(haptic: Haptic) {
        // When of() returns no device, the call does nothing, so callers need no capability check
        // of their own.
        HapticDevice.of(app)?.play(haptic)
    }
}

@Composable
fun rememberHaptics(): Haptics {
    // Read during composition, so rememberHaptics can only be called from a composable.
    val context = LocalContext.current
    // Keyed on the context: recompositions reuse one Haptics, and a new one is built only when
    // LocalContext supplies a different context.
    return remember(context) { Haptics(context) }
}

/**
 * Each semantic haptic, spelled out as a little rhythm of [Beat]s: rising
 * beats for going forward, falling beats for going back; Tick→Click makes a
 * lift, Click→Tick a settle; Resume and Pause mirror each other.
 */
internal fun rhythmOf(haptic: Haptic): List<Beat> = when (haptic) {
    // A single light tick.
    Haptic.Tick -> listOf(Beat(Beat.Kind.Tick, scale = 0.35f))
    // One crisp click the instant a UI tap registers.
    Haptic.Tap -> listOf(Beat(Beat.Kind.Click, scale = 0.50f))
    // Two rising ticks into a click.
    Haptic.Expand -> listOf(
        Beat(Beat.Kind.Tick,  scale = 0.30f),
        Beat(Beat.Kind.Tick,  scale = 0.45f, gapMs = 12),
        Beat(Beat.Kind.Click, scale = 0.60f, gapMs = 12),
    )
    // Light tick underneath, crisp click on top.
    Haptic.Resume -> listOf(
        Beat(Beat.Kind.LowTick, scale = 0.50f),
        Beat(Beat.Kind.Click,   scale = 0.85f, gapMs = 22),
    )
    // Click landing on a lower tick: the mirror of Resume.
    Haptic.Pause -> listOf(
        Beat(Beat.Kind.Click,   scale = 0.85f),
        Beat(Beat.Kind.LowTick, scale = 0.40f, gapMs = 22),
    )
    // Quiet lift under a crisp "on".
    Haptic.ToggleOn -> listOf(
        Beat(Beat.Kind.Tick,  scale = 0.40f),
        Beat(Beat.Kind.Click, scale = 0.90f, gapMs = 14),
    )
    // Crisp "off" settling under a quiet release.
    Haptic.ToggleOff -> listOf(
        Beat(Beat.Kind.Click, scale = 0.75f),
        Beat(Beat.Kind.Tick,  scale = 0.30f, gapMs = 14),
    )
    // Three quick beats climbing in volume: the song leaps ahead.
    Haptic.SkipNext -> listOf(
        Beat(Beat.Kind.Tick,  scale = 0.40f),
        Beat(Beat.Kind.Tick,  scale = 0.55f, gapMs = 16),
        Beat(Beat.Kind.Click, scale = 0.70f, gapMs = 16),
    )
    // The same, in reverse: the song steps back.
    Haptic.SkipPrevious -> listOf(
        Beat(Beat.Kind.Click, scale = 0.70f),
        Beat(Beat.Kind.Tick,  scale = 0.55f, gapMs = 16),
        Beat(Beat.Kind.Tick,  scale = 0.40f, gapMs = 16),
    )
    // Soft tick, then a firmer click.
    Haptic.Select -> listOf(
        Beat(Beat.Kind.Tick,  scale = 0.40f),
        Beat(Beat.Kind.Click, scale = 0.75f, gapMs = 18),
    )
}
