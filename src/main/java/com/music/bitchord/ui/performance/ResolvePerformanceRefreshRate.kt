package com.music.bitchord.ui.performance

import android.view.Display
import kotlin.math.roundToInt

/**
 * The refresh rate high performance mode asks [display] for: the highest rate of the current
 * resolution's modes that does not exceed [refreshRate], else the lowest such rate; [refreshRate]
 * itself where the display is unknown.
 */
fun resolvePerformanceRefreshRate(display: Display?, refreshRate: Int): Int {
    val current = display?.mode ?: return refreshRate
    val rates = display.supportedModes
        .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
        .map { it.refreshRate.roundToInt() }
    return rates.filter { it <= refreshRate }.maxOrNull() ?: rates.minOrNull() ?: refreshRate
}
