package com.music.bitchord.data.lyrics

/**
 * Minimum silence between lines for a blank interlude to be planted; shorter pauses are
 * left alone.
 */
const val MIN_GAP_MS = 4_000L

/**
 * Plants a blank interlude wherever the timing shows the singer went quiet for at least
 * [MIN_GAP_MS]: silence *before* the first line, and silence *after* a line that carries
 * a known end time (word timings or [LyricLine.sungUntilMs]). A line with no known end
 * cannot prove the gap's length, so no gap is planted after it, and none is planted where
 * the line's end does not come after its start.
 *
 * The gap starts at the previous line's real end rather than at the next line's start.
 */
fun List<LyricLine>.withInstrumentalGaps(): List<LyricLine> {
    if (isEmpty()) return this
    val result = ArrayList<LyricLine>(size + 4)
    // Silence at the very start of the song.
    if (this[0].timeMs >= MIN_GAP_MS) result.add(LyricLine(0L, ""))
    forEachIndexed { index, line ->
        result.add(line)
        // The last line has no following line to measure against, so nothing is planted after it.
        val next = getOrNull(index + 1) ?: return@forEachIndexed
        // Only lines with a known end can reveal a real post-line hiatus.
        if (line.hasKnownEnd && next.timeMs - line.endMs >= MIN_GAP_MS &&
            line.endMs > line.timeMs) {
            // A line ending at 12,000 ms followed by one at 17,000 ms leaves 5,000 ms of silence,
            // so a blank line is planted at 12,000.
            result.add(LyricLine(line.endMs, ""))
        }
    }
    return result
}
