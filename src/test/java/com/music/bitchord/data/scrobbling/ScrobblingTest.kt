/*
 * Tests scrobbling. It covers Last.fm login through loginToLastFm and lastfmLogin, which update
 * the dialog, error and loading states and AppSettings, and the ListenBrainz submission of a
 * finished listen. setUp writes Last.fm credentials and the primary-artist-only flag into the
 * "settings" preferences, then runs app.onCreate so AppSettings loads them.
 */
package com.music.bitchord.data.scrobbling

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.loginToLastFm
import com.music.bitchord.playback.submitListenBrainzFinished
import com.music.bitchord.playback.submitListenBrainzFinishedAction
import com.music.bitchord.ui.screens.lastfmLogin
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.LastFmStandIn
import stubs.server.ListenBrainzStandIn
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class ScrobblingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val coastline = Song("ghCoast0009", "Coastline", "Mira Sol, Harbour Line", null, albumName = "Golden Hour")

    @Before
    fun setUp() {
        StandInServer.start()
        // The user's stored settings, loaded by the app's start.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("lastfm_api_key", LastFmStandIn.API_KEY)
            .putString("lastfm_secret", LastFmStandIn.SECRET)
            .putBoolean("listenbrainz_primary_artist_only", true)
            .commit()
        // onCreate must run after commit, since it reads the values just written.
        app.onCreate()
    }

    @Test
    fun lastFmLoginStoresTheSessionAndEnablesScrobbling() = runBlocking {
        val dialog = mutableStateOf(true)
        val error = mutableStateOf("")
        // The states start as an open dialog, no error and loading, so each change made by the
        // login shows.
        val loading = mutableStateOf(true)
        // The username is passed with surrounding spaces, and the stored username comes out
        // without them.
        loginToLastFm(app, mutableStateOf(" ${LastFmStandIn.USERNAME} "), mutableStateOf(LastFmStandIn.PASSWORD), dialog, error, loading)

        assertEquals("", error.value)
        assertEquals(LastFmStandIn.USERNAME, AppSettings.lastfmUsername)
        // A successful login stores a non-empty session key and turns scrobbling on.
        assertTrue(AppSettings.lastfmSessionKey.isNotEmpty())
        assertTrue(AppSettings.lastfmEnabled)
        assertFalse(dialog.value)
        // Success closes the dialog and stops the loading state.
        assertFalse(loading.value)
    }

    @Test
    fun aWrongPasswordShowsLastFmsMessage() = runBlocking {
        val dialog = mutableStateOf(true)
        val error = mutableStateOf("")
        val loading = mutableStateOf(true)
        // The password is sent as typed, so a trailing space makes it wrong.
        lastfmLogin(app, mutableStateOf(LastFmStandIn.USERNAME), mutableStateOf(LastFmStandIn.PASSWORD + " "), dialog, error, loading)

        // Last.fm's own error text is shown as it arrives.
        assertEquals("Authentication Failed - You do not have permissions to access the service", error.value)
        assertFalse(AppSettings.lastfmEnabled)
        // On failure, the dialog stays open and scrobbling stays off.
        assertTrue(dialog.value)
        assertFalse(loading.value)
    }

    @Test
    fun aFinishedListenReachesListenBrainzWithThePrimaryArtist() = runBlocking {
        val now = System.currentTimeMillis()
        // A listen that started 120 s ago, for a 233 s song, is submitted.
        submitListenBrainzFinished("lb-token", coastline, now - 120_000, 233_000)
        // Ten seconds of the song is no listen yet.
        submitListenBrainzFinishedAction("lb-token", coastline, now - 10_000, now, 233_000)

        val sent = ListenBrainzStandIn.listens.filter { it.token == "lb-token" }
        // Only one listen reached this token; the 10 s one was not sent.
        assertEquals(1, sent.size)
        assertEquals("single", sent[0].type)
        // listened_at is the start time in whole seconds: (now − 120000) / 1000.
        assertEquals((now - 120_000) / 1000, sent[0].listen["listened_at"]!!.jsonPrimitive.content.toLong())
        val track = sent[0].listen["track_metadata"]!!.jsonObject
        // Because the primary-artist-only setting is on, "Mira Sol, Harbour Line" is sent as "Mira
        // Sol".
        assertEquals("Mira Sol", track["artist_name"]!!.jsonPrimitive.content)
        assertEquals("Coastline", track["track_name"]!!.jsonPrimitive.content)
    }
}
