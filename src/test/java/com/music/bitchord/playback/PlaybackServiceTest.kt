/*
 * Drives the playback service through a MediaBrowser bound to it under Robolectric, against the
 * StandInServer. Covered are playing lists, autoplay and radio, queue inserts, skipping unplayable
 * songs, the sleep timer, ListenBrainz listens, the browse tree, search, resumption and music
 * links. Setup starts the server, sets an Innertube cookie, creates the service and registers its
 * binder for the component, so the browser's async connection reaches this instance. The main
 * looper does not run by itself, so until idles it in 10 ms steps of fake time until a condition
 * yields a value; done and playing are built on it. Teardown releases the browser, destroys the
 * service and clears the cookie.
 */
package com.music.bitchord.playback

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.music.bitchord.addSongToQueue
import com.music.bitchord.data.LocalMediaRepositoryTest
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.download.Downloads
import com.music.bitchord.playNextSong
import com.music.bitchord.queueSongs
import com.music.bitchord.startRadio
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ListenBrainzStandIn
import stubs.server.StandInServer

/** The playback service through a MediaBrowser connected to it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: PlaybackService
    private lateinit var browser: MediaBrowser

    private fun song(id: String, title: String = id) = Song(id, title, "Stand-in", null)

    private val drive = song("nlDrive0001", "Night Drive")
    private val neon = song("nlNeon00002", "Neon Rain")
    private val paper = song("pbPaper0004", "Paper Boats")
    private val river = song("pbRiver0005", "River Song")

    @Before
    fun connect() {
        StandInServer.start()
        // With the cookie set, requests go out as a signed-in user, which the library, history and
        // liked lists below need.
        Innertube.cookie = "SAPISID=standin/abc; SID=standin"
        service = Robolectric.buildService(PlaybackService::class.java).create().get()
        val component = ComponentName(app, PlaybackService::class.java)
        // Binding the component returns the service's binder for the library interface, so the
        // SessionToken connects to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
        // done pumps the looper until the connection future completes.
        browser = done(MediaBrowser.Builder(app, SessionToken(app, component)).buildAsync())
        // Robolectric's audio sink takes a song as fast as it decodes, so it would end at once;
        // repeat-one keeps the current song playing (next and autoplay still see the queue's end).
        browser.repeatMode = Player.REPEAT_MODE_ONE
    }

    @After
    fun disconnect() {
        browser.release()
        service.onDestroy()
        Innertube.cookie = null
    }

    /** Pumps the main looper in short steps (fake time moves with it) until [value] is not null. */
    private fun <T : Any> until(fakeMs: Int = 15_000, value: () -> T?): T {
        // The default 15000 fake ms gives 1500 steps. The 2 ms real sleep lets background threads,
        // such as network and decoding, make progress between steps.
        repeat(fakeMs / 10) {
            // repeat is inline, so this return leaves until with the first non-null value.
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        // On timeout the error shows the player state, error and queue.
        error("timed out (player state ${browser.playbackState}, error ${browser.playerError}, queue ${queue()})")
    }

    /**
     * takeIf isDone means get() is only called once the future is complete, so it never blocks.
     */
    private fun <T> done(future: ListenableFuture<T>): T = until { future.takeIf { it.isDone } }.get()

    private fun queue() = (0 until browser.mediaItemCount).map { browser.getMediaItemAt(it).mediaId }

    /**
     * takeIf turns false into null, so until keeps waiting.
     */
    private fun playing(id: String) = until { (browser.currentMediaItem?.mediaId == id && browser.isPlaying).takeIf { it } }

    @Test
    fun aControllerPlaysAListOfCatalogSongs() {
        playSongs(browser, listOf(drive, neon, paper), startIndex = 1)
        playing(neon.videoId)
        assertEquals("Neon Rain", browser.mediaMetadata.title)

        browser.seekToNextMediaItem()
        playing(paper.videoId)
        // Only the first three items are checked, since autoplay may already have appended more.
        assertEquals(listOf(drive, neon, paper).map { it.videoId }, queue().take(3))
    }

    @Test
    fun aListenBrainzTokenSendsOnePlayingNowListen() {
        AppSettings.setListenBrainzToken("lb-now")
        playSongs(browser, listOf(drive), startIndex = 0)
        playing(drive.videoId)

        until { ListenBrainzStandIn.listens.firstOrNull { it.token == "lb-now" } }
        // Exactly one listen goes out with this token, and it is of type playing_now.
        assertEquals(listOf("playing_now"), ListenBrainzStandIn.listens.filter { it.token == "lb-now" }.map { it.type })
        AppSettings.setListenBrainzToken("")
    }

    @Test
    fun autoplayAppendsTheRadioAfterTheLastSong() {
        playSongs(browser, listOf(drive), startIndex = 0)
        // A single-song queue makes the seed the last song, so autoplay appends after it.
        until { queue().takeIf { it.size > 1 } }

        // The seed is removed from its own radio. Every item after it must be marked as coming
        // from autoplay.
        val radio = runBlocking { YtMusicRepository.radio(drive.videoId).getOrThrow() }.map { it.videoId } - drive.videoId
        assertEquals(listOf(drive.videoId) + radio, queue())
        assertTrue((1 until browser.mediaItemCount).all { browser.getMediaItemAt(it).fromAutoplay })
    }

    @Test
    fun playNextAndAddToQueueGoAheadOfAutoplaysSuggestions() {
        playSongs(browser, listOf(drive), startIndex = 0)
        val suggestions = until { queue().drop(1).takeIf { it.isNotEmpty() } }

        // Add-to-queue, then play-next, then a non-next queueSongs. The lambda fails the test if
        // queueSongs calls it.
        runBlocking { addSongToQueue(browser, paper) }
        runBlocking { playNextSong(browser, neon) }
        queueSongs(browser, { _, _ -> error("the queue is not empty") }, listOf(river), next = false, context = app)
        // The seed, the three added songs and the suggestions: suggestions.size + 4 items.
        until { queue().takeIf { it.size == suggestions.size + 4 } }

        // Play-next lands right after the current song, ahead of the earlier add. All three
        // additions go before autoplay's suggestions.
        assertEquals(listOf(drive, neon, paper, river).map { it.videoId } + suggestions, queue())
    }

    @Test
    fun startRadioKeepsTheSeedPlayingAndQueuesItsRadioAfterIt() {
        playSongs(browser, listOf(drive, neon, paper), startIndex = 1)
        playing(neon.videoId)
        val seedState = mutableStateOf<Pair<String, String>?>(null)

        runBlocking {
            startRadio(neon, 0, app, browser, queue(), true, mutableIntStateOf(0), seedState, mutableStateOf(false))
        }
        val radio = runBlocking { YtMusicRepository.radio(neon.videoId).getOrThrow() }.map { it.videoId } - neon.videoId
        // The queue becomes the seed followed by its radio, without the seed repeated.
        until { queue().takeIf { it == listOf(neon.videoId) + radio } }

        // The seed state holds the seed's id and title, and the seed is still playing.
        assertEquals(neon.videoId to neon.title, seedState.value)
        assertTrue(browser.isPlaying)
    }

    @Test
    fun anUnplayableSongIsSkipped() {
        // zzMissing01 has no stream, so the player must move on to the next song.
        playSongs(browser, listOf(song("zzMissing01", "Gone"), drive), startIndex = 0)

        playing(drive.videoId)
    }

    @Test
    fun theSleepTimerPauses() {
        playSongs(browser, listOf(drive, neon), startIndex = 0)
        playing(drive.videoId)

        SleepTimer.start(1_000)
        // A 1000 ms timer should pause well within 3000 fake ms. Its deadline is cleared once it
        // fires.
        until(fakeMs = 3_000) { (!browser.isPlaying).takeIf { it } }
        assertNull(SleepTimer.deadline.value)
    }

    @Test
    fun theBrowseTreeListsTheLibrary() {
        // A MediaStore provider and the audio permission give local_music device files to list.
        Robolectric.buildContentProvider(LocalMediaRepositoryTest.DeviceMedia::class.java).create(MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // Downloading paper gives the downloads node exactly one song.
        runBlocking { Downloads.download(app, paper).join() }
        fun children(id: String) = done(browser.getChildren(id, 0, 100, null)).value!!.map(MediaItem::mediaId)

        assertEquals("root", done(browser.getLibraryRoot(null)).value!!.mediaId)
        assertEquals(listOf("recents", "quick_picks", "playlists", "more"), children("root"))
        assertEquals(runBlocking { YtMusicRepository.history().getOrThrow() }.map { it.videoId }, children("recents"))
        assertTrue(children("quick_picks").isNotEmpty())
        assertTrue("playlist:PLmyfavs0001" in children("playlists"))
        assertEquals(listOf("ghGolden006", "ltAnchor011"), children("playlist:PLmyfavs0001"))
        assertEquals(listOf("liked", "downloads", "local_music"), children("more"))
        // Page 1 of size 4 starts past root's four children, so it is empty.
        assertTrue(done(browser.getChildren("root", 1, 4, null)).value!!.isEmpty())
        assertTrue(children("liked").containsAll(listOf("ghGolden006", "nlDrive0001")))
        assertEquals(listOf(paper.videoId), children("downloads"))
        assertEquals(listOf("local_7", "local_9"), children("local_music"))
    }

    @Test
    fun aSearchFromABrowserReturnsTracks() {
        // search only starts the query. The rows are fetched by page afterwards.
        done(browser.search("Neon", null))

        assertTrue("nlNeon00002" in done(browser.getSearchResult("Neon", 0, 10, null)).value!!.map(MediaItem::mediaId))
        // A page past the last result is empty, so a browser's paging ends.
        assertTrue(done(browser.getSearchResult("Neon", 9, 10, null)).value!!.isEmpty())
    }

    @Test
    fun playbackResumptionGivesTheLastQueue() {
        playSongs(browser, listOf(drive, neon, paper), startIndex = 1)
        playing(neon.videoId)

        // Resumption returns the last queue and the index that was playing (neon at 1).
        val resumed = runBlocking { service.playbackResumption() }
        assertEquals(listOf(drive, neon, paper).map { it.videoId }, resumed.mediaItems.map(MediaItem::mediaId))
        assertEquals(1, resumed.startIndex)
    }

    @Test
    fun aMusicLinkStartsThatSong() {
        // A watch link's v parameter picks the song. The title comes from the catalog, not the
        // link.
        MusicLink.consume(Intent(Intent.ACTION_VIEW, Uri.parse("https://music.youtube.com/watch?v=ghCoast0009")))

        playing("ghCoast0009")
        assertEquals("Coastline", browser.mediaMetadata.title)
    }
}
