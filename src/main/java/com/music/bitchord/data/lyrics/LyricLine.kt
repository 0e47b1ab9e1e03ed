package com.music.bitchord.data.lyrics

data class LyricLine(
    val timeMs: Long,
    val text: String,
    /** Per-word timings (word-level sync). Empty when only the line time is known. */
    val words: List<LyricWord> = emptyList(),
    /**
     * The time at which the line actually finishes being sung, when that is known
     * separately from the next line's start. Null for ordinary lines.
     */
    val sungUntilMs: Long? = null,
    /**
     * A background-vocal part sung simultaneously with this line, carrying its own word
     * timings. Null for ordinary lines.
     */
    val background: LyricLine? = null,
) {
    /** Instrumental / interlude marker — a line with blank text. */
    val isGap: Boolean get() = text.isEmpty()

    /** True when this line carries word-level timings. */
    val isWordSynced: Boolean get() = words.isNotEmpty()

    /**
     * True when this line carries a reliable singing-end signal — word timings, or an
     * explicit [sungUntilMs].
     */
    val hasKnownEnd: Boolean get() = words.isNotEmpty() || sungUntilMs != null

    /**
     * When this line stops being sung — the last word's end for word-synced lines, the
     * [sungUntilMs] time for an early-ending line, else its start. A [background] part
     * that extends past the main line lifts the result.
     */
    val endMs: Long
        get() {
            // Word timings win over sungUntilMs when both are present.
            val main = words.lastOrNull()?.endMs ?: sungUntilMs ?: timeMs
            return maxOf(main, background?.endMs ?: main)
        }

    /**
     * Fractional characters of [text] revealed at [positionMs] (0..text.length).
     * Word-synced lines advance within each word's span at its own pace, and across the
     * pause before the next word; lines without word timings reveal whole once the line
     * is reached.
     */
    fun revealedChars(positionMs: Long): Float {
        if (words.isEmpty()) return if (positionMs >= timeMs) text.length.toFloat() else 0f
        var searchFrom = 0
        for ((i, word) in words.withIndex()) {
            // Searching from the previous word's end maps repeated words to successive
            // occurrences; a word missing from the text is placed at the cursor.
            val found = text.indexOf(word.text, searchFrom)
            val s = if (found >= 0) found else searchFrom
            val e = s + word.text.length
            when {
                positionMs < word.startMs -> return s.toFloat()
                positionMs < word.endMs -> {
                    // At least 1 ms so a zero-length word cannot divide by zero.
                    val dur = (word.endMs - word.startMs).coerceAtLeast(1)
                    val p = (positionMs - word.startMs).toFloat() / dur
                    // A 5-letter word at index 6, sung from 1,000 to 1,500 ms, gives 8.5 at 1,250
                    // ms.
                    return s + word.text.length * p
                }
                else -> {
                    val next = words.getOrNull(i + 1)
                    if (next != null && positionMs < next.startMs) {
                        // The characters between two words, such as spaces, are revealed across
                        // the pause rather than all at once.
                        val ns = text.indexOf(next.text, e).let { if (it >= 0) it else e }
                        val dur = (next.startMs - word.endMs).coerceAtLeast(1)
                        val p = (positionMs - word.endMs).toFloat() / dur
                        return e + (ns - e) * p
                    }
                }
            }
            searchFrom = e
        }
        return text.length.toFloat()
    }

    /**
     * Glow strength of the active word at [positionMs]: an envelope over the word's span,
     * scaled by how long the word is held so quick words stay dim. 0 between words,
     * outside the line, and when no word timings exist.
     */
    fun glowIntensity(positionMs: Long): Float {
        // The first word not yet finished; if there is none, the position is past the last word.
        val word = words.firstOrNull { positionMs < it.endMs } ?: return 0f
        if (positionMs < word.startMs) return 0f
        val dur = (word.endMs - word.startMs).coerceAtLeast(1)
        val p = ((positionMs - word.startMs).toFloat() / dur).coerceIn(0f, 1f)
        // Rise over the first 18%, full until 62%, then fall off to the word's end.
        val shape = when {
            p < 0.18f -> p / 0.18f
            p > 0.62f -> ((1f - p) / 0.38f)
            else -> 1f
        }.coerceIn(0f, 1f)
        // A word held ≤130 ms keeps 22% of the peak, one held ≥800 ms the full peak.
        val weight = ((dur - 130).toFloat() / 670f).coerceIn(0f, 1f)
        return (0.22f + 0.78f * weight) * shape
    }
}
