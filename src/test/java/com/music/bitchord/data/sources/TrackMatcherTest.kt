/*
 * Checks how TrackMatcher reads track lengths and how it matches and orders candidate songs
 * against one target. The target is Coastline by Mira Sol and Harbour Line, 233 seconds, album
 * Golden Hour, explicit. The song helper gives each candidate an id built from all its fields, so
 * candidates that differ in any field are distinct songs. matches runs matching on a single
 * candidate and tells whether it survives.
 */
package com.music.bitchord.data.sources

import com.music.bitchord.data.model.Song
import org.junit.Assert.assertEquals
import org.junit.Test

class TrackMatcherTest {
    private val target = TrackMatcher.Target("Coastline", "Mira Sol, Harbour Line", 233, album = "Golden Hour", explicit = true)

    private fun song(title: String = "Coastline", artist: String = "Mira Sol", length: String? = "3:53", explicit: Boolean = true, album: String? = null) =
        Song(title + artist + length + explicit + album, title, artist, null, length, album, explicit)

    private fun matches(candidate: Song, strict: Boolean = false, sharedArtist: Boolean = false) =
        TrackMatcher.matching(target, listOf(candidate), strict, sharedArtist).isNotEmpty()

    @Test
    fun lengthsAreReadFromMinutesAndSeconds() {
        // 3:04 gives 184, and 1:02:03 gives 3600 + 120 + 3 = 3723. A bare number, a non-digit or
        // null gives null.
        assertEquals(listOf(184, 3723, null, null, null), listOf("3:04", "1:02:03", "184", "3:x4", null).map(TrackMatcher::secondsOf))
    }

    @Test
    fun titlesMatchWithoutTheirDecorations() {
        // Bracketed decorations, a remaster tag, a feat. credit and letter case are all ignored.
        // An extra letter still breaks the match.
        assertEquals(true, matches(song("Coastline (Official Video)")))
        assertEquals(true, matches(song("COASTLINE [Remastered] feat. Someone")))
        assertEquals(false, matches(song("Coastlines")))
    }

    @Test
    fun aStrictLengthMustBeKnownAndClose() {
        // Strict against 233 s: 3:56 (236 s, 3 off) passes, 3:57 (237 s, 4 off) fails, and an
        // unknown length fails.
        assertEquals(listOf(true, false, false), listOf("3:56", "3:57", null).map { matches(song(length = it), strict = true) })
        // Non-strict: 4:08 (248 s, 15 off) passes, 4:09 (249 s, 16 off) fails, and an unknown
        // length is let through.
        assertEquals(listOf(true, false, true), listOf("4:08", "4:09", null).map { matches(song(length = it)) })
    }

    @Test
    fun aSharedArtistIsNeededOnlyWhenAsked() {
        // Harbour Line is the target's second artist, so a credit that shares only that one is
        // enough.
        assertEquals(true, matches(song(artist = "Harbour Line & Someone"), sharedArtist = true))
        assertEquals(false, matches(song(artist = "Someone Else"), sharedArtist = true))
        assertEquals(true, matches(song(artist = "Someone Else")))
    }

    @Test
    fun theExplicitVersionThenTheAlbumComeFirst() {
        val clean = song(explicit = false, album = "Golden Hour")
        val other = song(album = "Hits")
        val same = song(album = "golden hour")
        // The explicit copy on the same album comes first, even with the album name in other case.
        // The explicit copy on another album comes next. The clean copy comes last despite its
        // matching album.
        assertEquals(listOf(same, other, clean), TrackMatcher.matching(target, listOf(clean, other, same), false, false))
    }
}
