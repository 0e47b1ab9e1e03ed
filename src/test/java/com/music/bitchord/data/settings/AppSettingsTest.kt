/*
 * Checks that AppSettings writes its values to storage and reloads them when the application's
 * onCreate runs again. It also checks that resetLyricsSourceSettings restores the default order
 * and enabled set, and that start-up fills in the metered-network state.
 */
package com.music.bitchord.data.settings

import com.music.bitchord.data.lyrics.LyricsSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    @Test
    fun settingsSurviveARestartOfTheApp() {
        // The reversed order differs from the default, so a value reloaded from storage cannot be
        // mistaken for the default.
        val order = LyricsSource.entries.reversed()
        AppSettings.setLyricsSourceOrder(order)
        // Only the first source of the reversed order is enabled, so the order and the enabled set
        // are checked separately.
        AppSettings.setLyricsSources(setOf(order.first()))
        AppSettings.setPrioritizeSyllableSync(true)
        AppSettings.lastfmSessionKey = "session-key"
        AppSettings.setLastfmUsername("listener")

        // The app's start runs again, as it does in a new process, and loads what was stored.
        RuntimeEnvironment.getApplication().onCreate()

        assertEquals(order, AppSettings.lyricsSourceOrder.value)
        assertEquals(setOf(order.first()), AppSettings.lyricsSources.value)
        assertTrue(AppSettings.prioritizeSyllableSync.value)
        assertEquals("session-key", AppSettings.lastfmSessionKey)
        assertEquals("listener", AppSettings.lastfmUsername)

        // After the reset and another reload, the stored values are every source in declared
        // order, all of them enabled.
        AppSettings.resetLyricsSourceSettings()
        RuntimeEnvironment.getApplication().onCreate()
        assertEquals(LyricsSource.entries, AppSettings.lyricsSourceOrder.value)
        assertEquals(LyricsSource.entries.toSet(), AppSettings.lyricsSources.value)
    }

    @Test
    fun theStartTellsWhetherTheNetworkIsMetered() {
        // Watch-history pings wait for this to be known.
        assertNotNull(AppSettings.meteredConnection.value)
    }
}
