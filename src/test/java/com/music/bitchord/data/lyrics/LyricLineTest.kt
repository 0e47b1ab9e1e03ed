/*
 * Pins down LyricLine timing: how many characters are revealed at a given time, how strongly the
 * active word glows, where a line ends, and where withInstrumentalGaps inserts gap lines.
 */
package com.music.bitchord.data.lyrics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LyricLineTest {
    /**
     * "hello" is sung from 1000 to 1500 ms, then a pause, then "world" from 2000 to 3000 ms.
     */
    private val line = LyricLine(
        timeMs = 1_000,
        text = "hello world",
        words = listOf(LyricWord("hello", 1_000, 1_500), LyricWord("world", 2_000, 3_000)),
    )

    @Test
    fun revealsWordsAtTheirOwnPaceAndWholeLinesAtOnce() {
        assertEquals(0f, line.revealedChars(500), 0f)
        // At 1250 ms, "hello" is half sung (250 of 500 ms), so 2.5 of its 5 characters show.
        assertEquals(2.5f, line.revealedChars(1_250), 0.01f)
        // Halfway through the pause, half of the space before "world" is shown.
        assertEquals(5.5f, line.revealedChars(1_750), 0.01f)
        // After the last word ends, all 11 characters show.
        assertEquals(11f, line.revealedChars(3_500), 0f)
        val plain = LyricLine(1_000, "plain")
        assertEquals(0f, plain.revealedChars(999), 0f)
        // A line without words reveals nothing before its timeMs and all its characters from
        // timeMs on.
        assertEquals(5f, plain.revealedChars(1_000), 0f)
    }

    @Test
    fun glowFollowsTheActiveWordAndDimsQuickOnes() {
        // No word is active in the pause or after the line, so nothing glows.
        assertEquals(0f, line.glowIntensity(1_750), 0f)
        assertEquals(0f, line.glowIntensity(3_500), 0f)
        assertEquals(0f, LyricLine(0, "x").glowIntensity(10), 0f)
        val long = line.glowIntensity(2_400)
        val quick = LyricLine(0, "a", listOf(LyricWord("a", 0, 100))).glowIntensity(50)
        assertTrue(long > 0.5f)
        // The 100 ms word glows at about 0.22, while the 1 s word "world" at 2400 ms glows above
        // 0.5, so shorter words glow less.
        assertEquals(0.22f, quick, 0.01f)
    }

    @Test
    fun endComesFromWordsThenSungUntilThenBackground() {
        // The end comes from the last word's end (3000 ms), else from sungUntilMs, else from
        // timeMs; a background line that ends later (5000 ms) extends it.
        assertEquals(3_000, line.endMs)
        assertEquals(4_000, LyricLine(1_000, "x", sungUntilMs = 4_000).endMs)
        assertEquals(1_000, LyricLine(1_000, "x").endMs)
        assertEquals(5_000, line.copy(background = LyricLine(2_000, "ooh", sungUntilMs = 5_000)).endMs)
    }

    @Test
    fun gapsArePlantedOnlyWhereTheSilenceIsKnown() {
        val lines = listOf(
            LyricLine(5_000, "intro", sungUntilMs = 6_000),
            LyricLine(12_000, "no known end"),
            LyricLine(20_000, "last"),
        ).withInstrumentalGaps()
        // Gaps open at 0 before the first line at 5 s and at 6 s after the known end of "intro";
        // "no known end" has no end, so no gap follows it.
        assertEquals(listOf(0L, 5_000L, 6_000L, 12_000L, 20_000L), lines.map { it.timeMs })
        assertTrue(lines[0].isGap && lines[2].isGap)
        val tight = listOf(LyricLine(1_000, "a", sungUntilMs = 2_000), LyricLine(5_000, "b")).withInstrumentalGaps()
        // The 3 s silence between 2000 and 5000 ms gets no gap line, while the 5 s and 6 s
        // silences above do.
        assertEquals(2, tight.size)
    }
}
