/*
 * Tests how LyricsRepository.lyrics picks among lyric sources by the order given, the enabled set
 * and the syllable preference. It also tests EmbeddedLyrics reading an .lrc file that sits beside
 * a local audio file. StandInServer is started before each test so the remote sources can answer.
 */
package com.music.bitchord.data.lyrics

import androidx.test.core.app.ApplicationProvider
import com.music.bitchord.data.lyrics.LyricsSource.LRCLIB
import com.music.bitchord.data.lyrics.LyricsSource.NETEASE
import com.music.bitchord.data.lyrics.LyricsSource.YOUTUBE_MUSIC
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class LyricsRepositoryTest {
    @Before
    fun server() {
        StandInServer.start()
    }

    /**
     * Night Drive lookup: the order is tried as given, the enabled set defaults to every source in
     * it, and the syllable preference is off unless asked for.
     */
    private fun nightDrive(order: List<LyricsSource>, sources: Set<LyricsSource> = order.toSet(), syllable: Boolean = false) =
        runBlocking { LyricsRepository.lyrics("nlDrive0001", "Night Drive", "The Lanterns", 184_000, "Night Lights", sources, order, syllable) }

    @Test
    fun catalogSongComesBackSyncedFromTheFirstEnabledSourceWithGaps() = runBlocking {
        // With every source enabled in declared order, LRCLIB answers first, with lines but no
        // word timing.
        val found = nightDrive(LyricsSource.entries)!!
        assertEquals(LRCLIB, found.source)
        assertEquals(listOf(2_000L, 5_000L, 12_000L), found.lines.map { it.timeMs })
        assertEquals("City lights behind us", found.lines[0].text)
        assertTrue(found.lines.none { it.isWordSynced })
        // Low Tide starts singing at 6 s, so a blank interlude opens it.
        val lowTide = LyricsRepository.lyrics("ltLowTide10", "Low Tide", "Harbour Line", 241_000, null, setOf(LRCLIB), listOf(LRCLIB), false)!!
        assertEquals(listOf(0L, 6_000L, 9_000L), lowTide.lines.map { it.timeMs })
        assertTrue(lowTide.lines[0].isGap)
        // Neon Rain gets null even with every source enabled and syllable preference on.
        assertNull(LyricsRepository.lyrics("nlNeon00002", "Neon Rain", "The Lanterns", 201_000, null, LyricsSource.entries.toSet(), LyricsSource.entries, true))
    }

    @Test
    fun orderAndEnabledSetDecideWhichSourceAnswers() {
        // NETEASE listed first answers, and its lines carry per-word times.
        val netease = nightDrive(listOf(NETEASE, LRCLIB))!!
        assertEquals(NETEASE, netease.source)
        assertEquals(LyricWord("City", 2_000, 2_600), netease.lines[0].words[0])
        // The first line ends at 5 s.
        assertEquals(5_000L, netease.lines[0].endMs)
        // LRCLIB comes first in the order but is disabled, so NETEASE answers.
        assertEquals(NETEASE, nightDrive(listOf(LRCLIB, NETEASE), sources = setOf(NETEASE))!!.source)
        val youtube = nightDrive(listOf(YOUTUBE_MUSIC, LRCLIB))!!
        assertEquals(YOUTUBE_MUSIC, youtube.source)
        // YouTube Music lines carry a sungUntilMs end but no words.
        assertEquals(LyricLine(2_000, "City lights behind us", sungUntilMs = 5_000), youtube.lines[0])
    }

    @Test
    fun syllablePreferencePassesOverLineSyncedSourcesOnlyWhenWordsExist() = runBlocking {
        // With the syllable preference on, LRCLIB's line-only lyrics are passed over for NETEASE's
        // word-synced ones, even though LRCLIB comes first.
        assertEquals(NETEASE, nightDrive(listOf(LRCLIB, NETEASE), syllable = true)!!.source)
        val golden = LyricsRepository.lyrics("ghGolden006", "Golden Hour", "Mira Sol", 208_000, null, setOf(LRCLIB, NETEASE), listOf(LRCLIB, NETEASE), true)!!
        // For Golden Hour, no enabled source has word timing, so the preference falls back to the
        // order and LRCLIB answers.
        assertEquals(LRCLIB, golden.source)
    }

    @Test
    fun embeddedLyricsComeFromTheLrcBesideTheFile() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val dir = Files.createTempDirectory("music").toFile()
        val song = File(dir, "Night Drive.m4a").apply { writeBytes(ByteArray(4)) }
        // Before the .lrc exists, there are no embedded lyrics.
        assertNull(EmbeddedLyrics.forUri(context, song.path))
        // The file has a tag line, a word-timed line at 1 s with words at 1.0 s and 1.4 s ending
        // at 2.0 s, and a plain line at 8 s.
        File(dir, "Night Drive.lrc").writeText("[ar:The Lanterns]\n[00:01.00]<00:01.00>Mine <00:01.40>alone<00:02.00>\n[00:08.00]Later")
        val lines = EmbeddedLyrics.forUri(context, "file://${song.path}")!!
        // The tag line gives no lyric; the empty line fills the silence from the end of "alone" to
        // "Later".
        assertEquals(listOf("Mine alone", "", "Later"), lines.map { it.text })
        assertEquals(LyricWord("alone", 1_400, 2_000), lines[0].words[1])
        assertEquals(2_000L, lines[1].timeMs)
    }
}
