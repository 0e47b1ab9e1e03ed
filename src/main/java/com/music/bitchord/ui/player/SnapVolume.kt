package com.music.bitchord.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Jumps the volume animatable straight to target and cancels any animation in progress.
 */
internal suspend fun snapPlayerVolume(
    volume: Animatable<Float, AnimationVector1D>,
    target: Float
) {
    volume.snapTo(target)
}
