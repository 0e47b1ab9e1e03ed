/*
 * Reads the catalog through YtMusicRepository as a signed-out user. Before each test,
 * StandInServer is started and Innertube.cookie is cleared. The tests then cover search with
 * continuation paging, album, playlist and artist pages, home and explore shelves, and radio
 * queues. Calls return Result values, so getOrThrow turns any failure into the test's exception.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/** What a guest reads through the repository from the stand-in's catalog. */
@RunWith(RobolectricTestRunner::class)
class YtMusicBrowseTest {
    @Before
    fun start() {
        StandInServer.start()
        // Innertube.cookie is shared state; YtMusicLibraryTest sets it to sign in, so clearing it
        // here keeps these reads signed out.
        Innertube.cookie = null
    }

    /**
     * The cast throws on any row that is not a Track, so these tests also require song searches to
     * return only tracks.
     */
    private fun ids(rows: List<SearchResult>) = rows.map { (it as SearchResult.Track).song.videoId }

    @Test
    fun searchFindsTheCatalogsMatchesAcrossPagesAndNothingForNonsense() = runBlocking {
        val first = YtMusicRepository.searchPage("lanterns", SearchFilter.SONGS).getOrThrow()
        // The first page's continuation is passed back with the same filter to fetch the next
        // page; the !! fails the test if no next page is offered.
        val rest = YtMusicRepository.searchContinuation(first.continuation!!, SearchFilter.SONGS).getOrThrow()

        // The two pages together give five songs in this exact order, with no duplicates across
        // the page boundary.
        assertEquals(listOf("nlDrive0001", "nlNeon00002", "nlStatic003", "pbPaper0004", "pbRiver0005"), ids(first.rows + rest.rows))
        assertEquals("The Lanterns", (first.rows[0] as SearchResult.Track).song.artist)
        // A query with no matches gives an empty list, not a failure.
        assertEquals(emptyList<SearchResult>(), YtMusicRepository.search("zqxv wobble", SearchFilter.SONGS).getOrThrow())
    }

    @Test
    fun albumPlaylistAndArtistPagesGiveTheirSongs() = runBlocking {
        val album = YtMusicRepository.browseSongs("MPREb_lanterns01").getOrThrow()
        assertEquals(listOf("nlDrive0001", "nlNeon00002", "nlStatic003"), album.songs.map { it.videoId })
        assertEquals("Night Lights", album.header?.title)
        // The album page also carries a library playlist ID that differs from the album's browse
        // ID.
        assertEquals("OLAK5uy_lanterns01", album.library?.playlistId)

        val playlist = YtMusicRepository.browseSongs("VLPLeveningmix").getOrThrow()
        // owned is false here because the signed-out session created nothing.
        assertEquals(false, playlist.owned)
        // allSongs returns the playlist's full song list in playlist order.
        assertEquals(
            listOf("ghSunset007", "nlNeon00002", "ltAnchor011", "pbRiver0005", "ghCoast0009"),
            YtMusicRepository.allSongs("VLPLeveningmix").getOrThrow().map { it.videoId },
        )

        val artist = YtMusicRepository.artistPage("UCa3harbourline00000000").getOrThrow()
        assertEquals("Harbour Line", artist.name)
        // The page shows three songs and links to all four, which replace them.
        assertEquals(listOf("ghCoast0009", "ltLowTide10", "ltAnchor011", "ltFog000012"), artist.songs.map { it.videoId })
        // The artist page includes an "Albums" section holding exactly one item.
        assertTrue(artist.sections.any { it.title == "Albums" && it.items.single().browseId == "MPREb_harbour001" })
    }

    @Test
    fun homeAndExploreGiveShelvesAndMoods() = runBlocking {
        val home = YtMusicRepository.home().getOrThrow()
        // moreHome takes the continuation from home; the page it returns has shelves and ends
        // paging with a null continuation.
        val more = YtMusicRepository.moreHome(home.continuation!!).getOrThrow()
        assertEquals("Quick picks", home.shelves.first().title)
        assertTrue(more.shelves.isNotEmpty() && more.continuation == null)

        val moods = YtMusicRepository.moodAndGenres().getOrThrow()
        assertEquals(listOf("Moods & moments", "Genres"), moods.map { it.title })
        val chill = moods[0].items[0]
        assertEquals("Chill", chill.title)
        // A mood's artwork is fetched with both its browseId and its params.
        assertNotNull(YtMusicRepository.moodGenreArtwork(chill.browseId, chill.params).getOrThrow())
        // shelvesOf takes a browse ID directly and must return at least one shelf for new
        // releases.
        assertTrue(YtMusicRepository.shelvesOf("FEmusic_new_releases").isNotEmpty())
    }

    @Test
    fun aRadioQueuesTheSeedThenSongsOfItsArtistsFirst() = runBlocking {
        val queue = YtMusicRepository.radio("ghGolden006").getOrThrow()

        // The seed song comes first in its own radio queue.
        assertEquals("ghGolden006", queue.first().videoId)
        assertEquals(10, queue.size)
        // The next three songs credit Mira Sol, who is also credited on the seed song elsewhere in
        // these tests.
        assertTrue(queue.drop(1).take(3).all { it.artist.contains("Mira Sol") })
    }
}
