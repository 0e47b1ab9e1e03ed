/*
 * Scrolls an offset animatable left by travelPx at a fixed speed in density-independent units,
 * then snaps it back and waits five seconds before repeating, until the calling coroutine is
 * cancelled.
 */
package com.music.bitchord.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Scrolls long text left continuously after a delay. */
internal suspend fun PlayerMarqueeAnimation(
    offsetX: Animatable<Float, AnimationVector1D>,
    travelPx: Int,
    density: Density,
    startDelayMillis: Long
) {
    offsetX.snapTo(0f)
    // Zero or negative travel means the text fits, so it stays at rest.
    if (travelPx <= 0) return
    with(density) {
        val speedPxPerMs = 26.dp.toPx() / 1000f
        // The duration keeps the speed fixed: at density 1, 260 px takes 10000 ms, and short
        // travels are floored at 400 ms.
        val scrollMs = (travelPx / speedPxPerMs).roundToInt().coerceAtLeast(400)
        delay(startDelayMillis)
        while (true) {
            offsetX.animateTo(
                targetValue = -travelPx.toFloat(),
                animationSpec = tween(
                    durationMillis = scrollMs,
                    delayMillis = 0,
                    easing = LinearEasing
                )
            )
            offsetX.snapTo(0f)
            delay(5000)
        }
    }
}
