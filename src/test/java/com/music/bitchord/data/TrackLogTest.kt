/*
 * Checks that TrackLog gathers lines per track ID and that forTrack renders them under a title
 * header. A line counts for a track if it is logged inside a coroutine tagged with
 * TrackLog.about(id), or if the ID is passed as its last argument. The rendered log also carries
 * NerdStats timing for the track, while lines for other IDs or for no ID stay out.
 */
package com.music.bitchord.data

import com.music.bitchord.data.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackLogTest {
    @Test
    fun theTrackLogHoldsTheLinesLoggedAboutThatTrack() = runBlocking {
        val id = "trackLog001"
        // about(id) is placed in the coroutine context, so the track ID travels with the coroutine
        // even when it resumes on another thread after the delay.
        withContext(Dispatchers.Default + TrackLog.about(id)) {
            TrackLog.d("BitChord", "before the pause")
            // Resumes on any pool thread; the line must still belong to the track.
            delay(20)
            TrackLog.e("BitChord", "after the pause", IllegalStateException("boom"))
        }
        // Outside the tagged context, the trailing argument names the track directly.
        TrackLog.w("BitChord", "named with its id", id)
        TrackLog.d("BitChord", "about another track", "trackLog002")
        TrackLog.d("BitChord", "about no track")
        // A race start and end for the same ID give forTrack a "Lossless race: took" line to
        // include.
        NerdStats.onLosslessRaceStart(id)
        NerdStats.onLosslessRaceEnd(id)

        // forTrack takes the song for its header and the current NerdStats snapshot for the timing
        // lines.
        val log = TrackLog.forTrack(Song(id, "Title", "Artist", null), NerdStats.current.value)

        // The header has the form "Title — Artist (id)".
        assertTrue(log.startsWith("Title — Artist ($id)"))
        listOf("before the pause", "after the pause", "boom", "named with its id", "Lossless race: took")
            .forEach { assertTrue(it, log.contains(it)) }
        assertFalse(log.contains("about another track"))
        assertFalse(log.contains("about no track"))
    }
}
