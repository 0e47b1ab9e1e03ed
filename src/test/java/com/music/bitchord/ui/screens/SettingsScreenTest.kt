/*
 * Drives SettingsScreen in a Robolectric ComponentActivity with a real MainViewModel, one test per
 * settings page. Each test checks the result where the app keeps it: AppSettings, the view model,
 * PlaybackService, the source registry or files on disk. start brings up StandInServer and the
 * compose dispatcher before the view model exists, and sets the content last. The helpers wrap
 * node lookups, and until pumps the main looper inside each compose wait so work resumed there can
 * progress.
 */
package com.music.bitchord.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.lyrics.LyricsSource
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.ThemeMode
import com.music.bitchord.data.sources.SourceKind
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.data.stats.ListeningRecord
import com.music.bitchord.playback.PlaybackService
import com.music.bitchord.resumeComposeDispatcher
import com.music.bitchord.ui.MainViewModel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.LastFmStandIn
import stubs.server.StandInServer
import stubs.server.UpdateFeedStandIn

/**
 * Each settings page's job, run through SettingsScreen against the stand-in. The rule resumes effects
 * unconfined, so a page whose effect sets its list after Dispatchers.IO sets it on that worker,
 * racing the main thread's layout, which now and then misses it: Local music and Downloads run in
 * BitChordAppTest, as the app runs them.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ComponentActivity
    private lateinit var viewModel: MainViewModel

    @Before
    fun start() {
        StandInServer.start()
        resumeComposeDispatcher()
        viewModel = MainViewModel(app)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SettingsScreen(viewModel) {} }
    }

    @After
    fun finish() {
        // Cleared so that a session cookie set during a test, as signIn does, does not carry into
        // the next test.
        Innertube.cookie = null
        // A state write still being applied when a test ends would keep the next one from idling.
        compose.waitForIdle()
    }

    /**
     * Scrolls before clicking because a settings row may lie below the visible part of the list.
     * click is for nodes already on screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Waits for [condition], running the main looper where the view model and service resume. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Idling the main looper on each poll lets posted work run. Without it the condition could
        // stay false until the 20 second limit, at which point waitUntil throws.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * With present false it waits until no node shows the text, for example after a dialog closes.
     */
    private fun shown(text: String, present: Boolean = true) =
        until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Takes the handle-th drag handle in the unmerged tree and moves it in ten steps. The default
     * of -30 drags it 300 px up, and 30f drags it 300 px down.
     */
    private fun dragHandle(handle: Int, step: Float = -30f) = compose.onAllNodesWithContentDescription("Drag to reorder", useUnmergedTree = true)[handle].performTouchInput {
        down(center)
        repeat(10) { moveBy(Offset(0f, step)) }
        up()
    }

    @Test
    fun aSettingChangedThereChangesTheApp() {
        tap("Theme")
        assertEquals(ThemeMode.LIGHT, AppSettings.themeMode.value)
        // onNode needs exactly one node with SetProgress, so the page must show a single slider.
        // Setting it to 1024 gives 1024 × 1024 × 1024 = 1,073,741,824 bytes, so the slider counts
        // MiB.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1024f) }
        assertEquals(1024L * 1024 * 1024, AppSettings.audioCacheLimitBytes.value)
        tap("Clear cache")
        shown("Cache cleared")
    }

    @Test
    fun theAccountShowsAndLastFmLogsInAfterAWrongPassword() {
        // Signing in first is what lets the account page show the channel name checked below.
        viewModel.signIn("SAPISID=standin/abc; SID=standin")
        tap("Account and scrobbling")
        shown("Listener Brand Channel")
        compose.onNodeWithText("Last.fm API key").performTextInput(LastFmStandIn.API_KEY)
        compose.onNodeWithText("Last.fm secret").performTextInput(LastFmStandIn.SECRET)
        compose.onNodeWithText("ListenBrainz token").performTextInput("lb-token")
        // The token is stored as it is typed, with no confirming step.
        assertEquals("lb-token", AppSettings.listenBrainzToken.value)
        click("Last.fm")
        compose.onNodeWithText("Username").performTextInput(LastFmStandIn.USERNAME)
        // The trailing "!" makes the password wrong, so the first login must fail with the
        // server's message before the corrected one succeeds.
        compose.onNodeWithText("Password").performTextInput(LastFmStandIn.PASSWORD + "!")
        click("Log in")
        shown("Authentication Failed - You do not have permissions to access the service")
        compose.onNodeWithText("Password").performTextReplacement(LastFmStandIn.PASSWORD)
        click("Log in")
        // The dialog closes, and the row names the user.
        shown("Password", present = false)
        compose.onNodeWithText(LastFmStandIn.USERNAME).assertExists()
        assertTrue(AppSettings.lastfmEnabled)
    }

    @Test
    fun aDiscordTokenConnectsAndDisconnectClearsIt() {
        // The service is created so the test can watch discordRpc, which the Discord settings
        // connect and disconnect. It is destroyed at the end of the test.
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        tap("Discord")
        compose.onNodeWithContentDescription("Close").performClick()
        // Closing the info card is saved at once.
        assertTrue(AppSettings.discordInfoDismissed.value)
        compose.onNodeWithText("Discord token").performTextInput("discord-token")
        click("Connect")
        // Connecting completes later, so the test waits for the service to hold a connection.
        until { service.discordRpc != null }
        click("Disconnect")
        // Disconnect blanks the token at once, while the connection itself is only awaited
        // afterwards.
        assertEquals("", AppSettings.discordToken.value)
        until { service.discordRpc == null }
        service.onDestroy()
    }

    @Test
    fun theLyricsSourceOrderDecidesWhichSourceAnswers() {
        tap("Lyrics sources")
        // Dragging the third row to the top puts YOUTUBE_MUSIC first. The final assertion shows
        // the starting order was LyricsSource.entries, which places YOUTUBE_MUSIC third.
        dragHandle(2)
        assertEquals(LyricsSource.YOUTUBE_MUSIC, AppSettings.lyricsSourceOrder.value.first())
        // Lyrics are loaded only after the new order is saved, and the source is read once
        // lyricsChecked turns true.
        viewModel.loadLyricsFor(Song("nlDrive0001", "Night Drive", "The Lanterns", null, albumName = "Night Lights"), 184_000)
        until { viewModel.lyricsChecked.value }
        assertEquals(LyricsSource.YOUTUBE_MUSIC, viewModel.lyricsSource.value)
        // The same row dragged again, after its first move was saved, moves back down.
        dragHandle(0, 30f)
        assertEquals(LyricsSource.entries, AppSettings.lyricsSourceOrder.value)
    }

    @Test
    fun aSourceUrlIsIdentifiedProbedAndReordered() {
        tap("Music sources")
        click("Add source")
        compose.onNodeWithText("Address").performTextInput("https://addon.example.com/manifest.json")
        click("Identify")
        shown("Addon · Online: Sample Addon")
        click("Save")
        shown("Sample Addon")
        // The final order shows the new source was added after YOUTUBE and JIOSAAVN, so dragging
        // handle 2 up puts ADDON first.
        dragHandle(2)
        assertEquals(listOf(SourceKind.ADDON, SourceKind.YOUTUBE, SourceKind.JIOSAAVN), SourceRegistry.configs().map { it.kind })
    }

    @Test
    fun exportThenImportReportTheMonths() {
        runBlocking {
            // Two records in different months, so both export and import report two months.
            ListeningRecord.add(app, 180_000, 1_736_899_200_000) // 2025-01-15
            ListeningRecord.add(app, 90_000, 1_741_996_800_000) // 2025-03-15
        }
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Abackup.json")
        val file = File(app.cacheDir, "backup.json")
        // Both suppliers point the document uri at one cache file, so the import reads what the
        // export wrote.
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        // The system's document picker answers with the chosen document.
        fun pick(row: String) {
            tap(row)
            val asked = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pick("Export backup")
        shown("Exported 2 months")
        // Deleting the record file leaves the import as the only way the two months can come back.
        File(app.filesDir, "listening_record.json").delete()
        pick("Import backup")
        shown("Imported 2 months from robolectric")
    }

    /** FileProvider keeps the roots of the first test's data directory for the process; each test has its own. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    @Test
    fun theUpdateDownloads() {
        // Cleared before and after the test because the cache keeps the roots of whichever test
        // first used FileProvider, not this test's data directory.
        forgetFileProviderRoots()
        tap("Download update")
        // The update's install screen is started once the download is written, so its appearance
        // marks the end of the download.
        until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        // The saved file must match the feed's apk byte for byte.
        assertArrayEquals(UpdateFeedStandIn.apk, File(app.filesDir, "updates/${UpdateFeedStandIn.apkName}").readBytes())
        forgetFileProviderRoots()
    }
}
