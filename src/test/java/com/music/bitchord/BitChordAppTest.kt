package com.music.bitchord

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import com.music.bitchord.data.LocalMediaRepositoryTest.DeviceMedia
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.DownloadQuality
import com.music.bitchord.download.Downloads
import com.music.bitchord.playback.PlayerDeepLink
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

/** The app's jobs used through the screens of MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class BitChordAppTest {
    private val host = AppHost()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after each test, even a failed one, so the activity, service and Innertube cookie never
     * carry over into the next test.
     */
    @After
    fun close() = host.close()

    /** Searches the catalog artist The Lanterns and taps their song [title]. */
    private fun playFromSearch(title: String, id: String) {
        host.click("Search")
        host.type("lanterns", submit = true)
        // YouTube's rows are in (its top result has Play), so the first row titled [title] is not another source's.
        host.waitFor("Play")
        host.click(title)
        // takeIf turns any other first id into null, so until keeps pumping until the tapped song
        // leads the queue or 20 s pass.
        host.until { host.queue().firstOrNull()?.takeIf { it == id } }
    }

    /**
     * getOrNull gives null while the queue is still shorter than index + 1, so a queue that grows
     * late is waited for rather than failing.
     */
    private fun queued(index: Int, id: String) = host.until { host.queue().getOrNull(index)?.takeIf { it == id } }

    @Test
    fun homeShowsShelves() {
        host.waitFor("Recently played")
        host.waitFor("Night Lights")
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun aDragAlongTheBottomBarSelectsTheTabItEndsOnAlsoOnceThePlayerDocksBesideIt() {
        // A finger dragged along the bar from the Home tab to the Explore tab; the taps that
        // follow need Explore's page.
        host.drag("Home", "Explore")
        host.click("Chill")
        host.click("Coastline")
        // The player must be open before the second drag, as its dock changes where the tabs sit.
        host.waitFor("Up next")
        // The docked player narrows the bar, and so its tabs' step.
        host.drag("Explore", "Search")
        host.waitFor("Videos")
    }

    @Test
    fun aSearchedSongPlaysWithTheNowPlayingScreenOpen() {
        playFromSearch("Neon Rain", "nlNeon00002")
        host.waitFor("Up next")
        assertTrue(host.service.player!!.playWhenReady)

        host.click("Close")
        // shows reads the screen once, without waiting, so this relies on the 200 ms that click
        // pumps after the tap.
        assertFalse(host.shows("Up next"))
        // A tap on the playback notification asks for the player again.
        PlayerDeepLink.consume(Intent().putExtra(PlayerDeepLink.EXTRA_OPEN_PLAYER, true))
        host.waitFor("Up next")
    }

    @Test
    fun playNextAddToQueueAndStartRadioChangeTheQueueAsTheirToastsSay() {
        playFromSearch("Night Drive", "nlDrive0001")
        host.click("Close")
        host.click("More", row = "Neon Rain")
        host.click("Play next")
        // getTextOfLatestToast reads the last toast Robolectric recorded, so it is checked before
        // the next tap can show another.
        assertEquals("1 song will play next", getTextOfLatestToast())
        queued(1, "nlNeon00002")

        host.click("More", row = "Static Hearts")
        host.click("Add to queue")
        assertEquals("1 song added to queue", getTextOfLatestToast())
        // After the songs queued by hand, ahead of autoplay's suggestions.
        queued(2, "nlStatic003")

        host.click("More", row = "Paper Boats")
        host.click("Start radio")
        // This toast is waited for rather than read at once, and only the exact text ends the
        // wait.
        host.until { getTextOfLatestToast()?.takeIf { it == "Radio started from Paper Boats" } }
        assertEquals("pbPaper0004", host.queue().first())
        // The seed song leads the queue, and at least one more song follows it.
        assertTrue(host.queue().size > 1)
    }

    @Test
    fun anAlbumAPlaylistAnArtistAndAMoodOpen() {
        host.click("Night Lights")
        host.waitFor("Static Hearts")
        host.click("Library")
        host.click("Road Trip")
        host.waitFor("Dance With Me")

        host.click("Search")
        host.click("Artists")
        host.type("lanterns", submit = true)
        host.click("The Lanterns")
        host.waitFor("Subscribe")
        host.waitFor("River Song")

        host.click("Explore")
        host.click("Chill")
        host.waitFor("Coastline")
    }

    @Test
    @Config(qualifiers = "w411dp-h1400dp") // Library's songs come after its shelves.
    fun aSongAddedFromItsMenuShowsInTheLibraryAndItsMenuThenOffersRemoval() {
        host.click("Explore")
        host.click("Chill")
        host.click("More", row = "Coastline")
        host.click("Add to library")
        // libraryStale turns true after the add; waiting for it keeps the Library tab from being
        // opened before that.
        host.until { host.viewModel.libraryStale.takeIf { it } }
        host.click("Library")
        host.waitFor("Coastline")
        host.click("More", row = "Coastline")
        host.waitFor("Remove from library")
    }

    @Test
    fun anAlbumDownloadedFromItsPageShowsInDownloadsAsACollection() {
        host.click("Night Lights")
        host.click("Download")
        host.click("Back")
        host.click("Settings")
        host.click("Downloads")
        host.waitFor("Delete Night Lights")
        host.waitFor("Static Hearts")
    }

    @Test
    fun theAccountPageListsTheSignedInAccountsChannels() {
        host.click("Settings")
        host.click("Account and scrobbling")
        host.waitFor("Listener Brand Channel")
    }

    @Test
    fun theSleepTimerChosenOnTheNowPlayingScreenPausesThePlayer() {
        playFromSearch("Neon Rain", "nlNeon00002")
        host.click("Sleep timer")
        host.click("15 minutes")
        // Moves fake time 16 minutes, one past the 15-minute timer, in a single step without the
        // host's layout passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        assertFalse(host.service.player!!.playWhenReady)
    }

    @Test
    fun theLibraryShowsLikedSongsAndPlaylists() {
        host.click("Library")
        host.waitFor("Liked songs")
        host.waitFor("Golden Hour")
        host.waitFor("My Favourites")
    }

    @Test
    fun playlistEditsAndALikeShowAtOnce() {
        host.click("Library")
        // Once the library has loaded: a load still running would not show the new playlist.
        host.waitFor("My Favourites")
        host.click("New playlist")
        host.type("Rainy days")
        host.click("Done")
        host.click("Rainy days")
        host.click("Rename")
        host.type("Sunny days")
        host.click("Done")
        host.waitFor("Sunny days")
        host.click("Delete")
        // takeIf { it } turns false into null, which until takes as not yet; so the wait ends only
        // once the deleted playlist is gone and the list still shows.
        host.until { (!host.shows("Sunny days") && host.shows("My Favourites")).takeIf { it } }

        host.click("My Favourites")
        host.click("More", row = "Anchor")
        // Other tests in this process may have liked it already: the menu shows the flip at once.
        val (now, flipped) = host.until { listOf("Like" to "Remove like", "Remove like" to "Like").firstOrNull { host.shows(it.first) } }
        host.click(now)
        assertTrue(host.shows(flipped))
    }

    @Test
    fun lyricsShowForASongThatHasThem() {
        playFromSearch("Night Drive", "nlDrive0001")
        host.click("Lyrics")
        host.waitFor("City lights behind us")
    }

    @Test
    fun localSongsAreSelectedAndDeleted() {
        // A fake MediaStore for the app to read and delete from; its rows are checked at the end.
        val media = Robolectric.buildContentProvider(DeviceMedia::class.java).create(MediaStore.AUTHORITY).get()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        host.click("Settings")
        host.click("Local music")
        host.waitFor("Shore")
        host.click("Harbour Lights")
        host.click("Delete")
        host.waitFor("Harbour Lights", present = false)
        // Only the row with _id 9 remains, so deleting Harbour Lights removed exactly its row.
        assertEquals(listOf(9L), media.rows.map { it["_id"] })
    }

    @Test
    fun downloadsAreSelectedAndDeletedAndACollectionWhole() {
        AppSettings.setDownloadQuality(DownloadQuality.NORMAL)
        val lanterns = listOf(Song("nlDrive0001", "Night Drive", "The Lanterns", null), Song("nlNeon00002", "Neon Rain", "The Lanterns", null))
        runBlocking {
            // join waits for each download job, so all three songs are saved before the screens
            // open; if not, the assertion message shows Downloads.active.
            Downloads.downloadCollection(app, "MPREb_lanterns01", "Night Lanterns", null, lanterns).forEach { it.join() }
            Downloads.download(app, Song("pbPaper0004", "Paper Boats", "The Lanterns", null)).join()
        }
        assertEquals(Downloads.active.value.toString(), 3, Downloads.saved.value.size)
        host.click("Settings")
        host.click("Downloads")
        host.click("Paper Boats")
        host.click("Delete")
        host.waitFor("Paper Boats", present = false)
        host.click("Delete Night Lanterns")
        host.waitFor("Delete Night Lanterns", present = false)
        // Deleting the single song and then the whole collection leaves getDownloadedSongs empty.
        assertEquals(emptyList<Song>(), runBlocking { Downloads.getDownloadedSongs(app) })
    }
}
