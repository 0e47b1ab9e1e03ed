package com.music.bitchord.ui.haptics

/** One primitive of a haptic rhythm at [scale] (0..1), played [gapMs] after the previous one. */
data class Beat(
    val kind: Kind,
    val scale: Float,
    val gapMs: Long = 0,
) {
    enum class Kind { Click, LowTick, Tick }
}
