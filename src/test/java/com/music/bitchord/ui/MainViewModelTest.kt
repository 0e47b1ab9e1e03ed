/*
 * Exercises MainViewModel's search, detail pages, moods, home feed, library, ratings, playlist
 * edits and lyrics against the StandInServer. Each test starts signed out with a fresh view model,
 * and idles the main looper once so its flows start collecting. until keeps idling the looper and
 * polling a StateFlow for up to 10 seconds of real time until a condition holds, and throws with
 * the last value otherwise. signIn sends a cookie and waits for the account. data unwraps
 * UiState.Success and fails on any other state.
 */
package com.music.bitchord.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.flow.StateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

/** The jobs the screens run through the view model, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private lateinit var vm: MainViewModel

    @Before
    fun start() {
        StandInServer.start()
        Innertube.cookie = null
        vm = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
        // As behind a first frame: the view model's flows start collecting.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun signOut() {
        Innertube.cookie = null
    }

    /** Runs the main looper (where the view model's coroutines resume) until [done] holds. */
    private fun <T> until(flow: StateFlow<T>, done: (T) -> Boolean): T {
        // A real-time deadline, because network work finishes on other threads while only the main
        // looper is idled here.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val value = flow.value
            if (done(value)) return value
            // check throws IllegalStateException, with the last value in the message.
            check(System.currentTimeMillis() < end) { "still $value" }
            Thread.sleep(5)
        }
    }

    private fun signIn() {
        vm.signIn("SAPISID=standin/abc; SID=standin")
        until(vm.account) { it != null }
    }

    /**
     * The cast throws for Loading, an error state or null.
     */
    private fun <T> data(state: UiState<T>?) = (state as UiState.Success).data

    private fun ids(rows: List<SearchResult>) = rows.map { (it as SearchResult.Track).song.videoId }

    @Test
    fun typingGivesSuggestionsLedByTheTypedText() {
        vm.onQueryChange("ne")
        val shown = until(vm.suggestions) { it.isNotEmpty() }
        // The typed text leads the list, ahead of server suggestions such as neon rain.
        assertEquals("ne", shown.first())
        assertTrue("neon rain" in shown)
    }

    @Test
    fun aSearchShowsRowsThenMoreRowsAndAFilterChangesThem() {
        vm.searchFor("lanterns")
        // The first page has 4 rows. loadMoreSearchResults brings the total to 5, in the order
        // checked below.
        assertEquals(4, data(until(vm.results) { it is UiState.Success }).size)

        vm.loadMoreSearchResults()
        val all = until(vm.results) { data(it).size > 4 }
        assertEquals(listOf("nlDrive0001", "nlNeon00002", "nlStatic003", "pbPaper0004", "pbRiver0005"), ids(data(all)))

        vm.onFilterChange(SearchFilter.ALBUMS)
        // Waiting for a Success with no track rows skips any earlier songs result still held.
        val albums = data(until(vm.results) { it is UiState.Success && data(it).none { row -> row is SearchResult.Track } })
        assertEquals(setOf("MPREb_lanterns01", "MPREb_lanterns02"), albums.map { (it as SearchResult.Browsable).item.browseId }.toSet())

        // Clearing the field brings the past searches back; the search still loading stays dropped.
        vm.searchFor("mira")
        vm.onQueryChange("")
        // 100 idles give the dropped mira search time to finish. Its result must not bring the
        // rows back.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertNull(vm.results.value)
        vm.removeSearch("lanterns")
        // Removing lanterns leaves only mira among the past searches.
        assertEquals(listOf("mira"), vm.pastSearches.value)
    }

    @Test
    fun anAlbumAPlaylistAndAnArtistShowTheirSongs() {
        vm.openDetail("MPREb_lanterns01")
        vm.openDetail("VLPLeveningmix")
        // Three pages are pushed in order: album, playlist, artist.
        vm.openDetail("UCa1lanterns00000000000")
        // The playlist's fifth song comes with the fill that follows its first page.
        val pages = until(vm.detailStack) { stack -> stack.all { it.songs is UiState.Success } && data(stack[1].songs).size == 5 }
        val album = data(pages[0].songs)
        assertEquals(listOf("nlDrive0001", "nlNeon00002", "nlStatic003"), album.map { it.videoId })
        // Album tracks carry no art of their own; the page's cover stands in.
        assertTrue(album.all { it.thumbnailUrl != null })
        // The artist's page has 5 songs.
        assertEquals(5, data(pages[2].songs).size)

        vm.closeDetail()
        // closeDetail pops only the top page, the artist.
        assertEquals(listOf("MPREb_lanterns01", "VLPLeveningmix"), vm.detailStack.value.map { it.browseId })
    }

    @Test
    fun aMoodShowsItsSongs() {
        vm.openMoodGenre(MoodGenre("Chill", "FEmusic_moods_and_genres_category", "mood_chill"))
        val page = until(vm.detailStack) { it.single().songs !is UiState.Loading }.single()
        // The mood's playlist gives these three songs in order.
        assertEquals(listOf("ltLowTide10", "pbRiver0005", "ghCoast0009"), data(page.songs).map { it.videoId })
    }

    @Test
    fun homeShowsShelvesAndPagesOn() {
        vm.show(MainViewModel.Feed.HOME)
        // Waiting for homeLoadingMore to be false means the first load has finished.
        until(vm.homeLoadingMore) { !it }
        val first = data(vm.home.value).map { it.title }
        assertTrue("Quick picks" in first && "New albums" in first)

        vm.loadMoreHome()
        // loadMoreHome appends shelves; the count grows past the first page.
        val more = until(vm.home) { data(it).size > first.size }
        assertTrue("Artists you might like" in data(more).map { it.title })
    }

    @Test
    fun theLibraryShowsLikedSongsAndPlaylistsAndHistoryShows() {
        signIn()
        vm.show(MainViewModel.Feed.LIBRARY)
        val library = data(until(vm.library) { it is UiState.Success })
        assertTrue(library.likedSongs.any { it.videoId == "nlDrive0001" })
        // Playlists fill in separately from the library state, so they get their own wait.
        assertTrue(until(vm.playlists) { it.isNotEmpty() }.any { it.playlistId == "PLmyfavs0001" })

        vm.showHistory()
        assertTrue(data(until(vm.history) { it is UiState.Success }).isNotEmpty())
    }

    @Test
    fun aLikeAndASaveShowAtOnceAndRollBackWhenRefused() {
        // Signed out, the stand-in refuses both.
        vm.rate("ltFog000012", LikeStatus.LIKE)
        // The like shows at once. The refusal then rolls it back to INDIFFERENT.
        assertEquals(LikeStatus.LIKE, vm.likeStatuses.value["ltFog000012"])
        until(vm.likeStatuses) { it["ltFog000012"] == LikeStatus.INDIFFERENT }

        vm.openDetail("MPREb_harbour001")
        // Save is offered only once the page's library info has loaded.
        until(vm.detailStack) { it.single().library != null }
        vm.toggleSaved("MPREb_harbour001")
        // The save also shows at once and rolls back when refused.
        assertEquals(true, vm.detailStack.value.single().library!!.saved)
        until(vm.detailStack) { !it.single().library!!.saved }

        signIn()
        vm.rate("ltFog000012", LikeStatus.DISLIKE)
        vm.show(MainViewModel.Feed.LIBRARY)
        until(vm.library) { it is UiState.Success }
        // Signed in, the dislike is accepted and still holds after the library reloads.
        assertEquals(LikeStatus.DISLIKE, vm.likeStatuses.value["ltFog000012"])
    }

    @Test
    fun playlistEditsShowInThePlaylistsAndOnItsPage() {
        signIn()
        val seed = Song("nlDrive0001", "Night Drive", "The Lanterns", null)
        // The seed song becomes the playlist's first song.
        vm.createPlaylist("Rainy days", PlaylistPrivacy.PRIVATE, seed)
        val created = until(vm.playlists) { lists -> lists.any { it.title == "Rainy days" } }.first { it.title == "Rainy days" }

        // An owned playlist's page offers suggestions; one added moves from them to the songs.
        vm.openDetail(created.browseId)
        val suggested = until(vm.detailStack) { it.single().suggestedSongs.isNotEmpty() }.single().suggestedSongs.first()
        vm.addSuggestedSong(created.playlistId, suggested, created.browseId)
        // Adding the suggestion gives the page 2 songs and takes the suggestion out of the offered
        // list.
        val page = until(vm.detailStack) { data(it.single().songs).size == 2 }.single()
        assertTrue(page.suggestedSongs.none { it.videoId == suggested.videoId })

        val first = data(page.songs).first()
        // Removal needs setVideoId, the entry's own id within the playlist, along with the song.
        vm.removeFromPlaylist(created.playlistId, first.setVideoId!!, first, created.browseId)
        assertEquals(listOf(suggested.videoId), data(until(vm.detailStack) { data(it.single().songs).size == 1 }.single().songs).map { it.videoId })

        vm.renamePlaylistTo(created, "Sunny days")
        // Renaming keeps the playlistId, so the same list is found under its new title.
        until(vm.playlists) { lists -> lists.any { it.playlistId == created.playlistId && it.title == "Sunny days" } }

        vm.deletePlaylist(created)
        until(vm.playlists) { lists -> lists.none { it.playlistId == created.playlistId } }
    }

    @Test
    fun lyricsLoadForThePlayingSong() {
        // The song is 184000 ms long (3:04).
        vm.loadLyricsFor(Song("nlDrive0001", "Night Drive", "The Lanterns", null, albumName = "Night Lights"), 184_000)
        until(vm.lyricsChecked) { it }
        // Gap entries are skipped to reach the first sung line.
        assertEquals("City lights behind us", vm.lyrics.value!!.first { !it.isGap }.text)
        // A source is recorded for the lyrics that were found.
        assertTrue(vm.lyricsSource.value != null)
    }
}
