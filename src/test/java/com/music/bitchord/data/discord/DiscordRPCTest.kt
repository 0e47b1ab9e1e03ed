/*
 * Checks the Discord presence flow. pushDiscordPresence on a DiscordRPC built from a token must
 * publish one activity for the song. clearDiscordPresence must empty that activity list, and
 * closeRPC must drop the token's entry. The updates arrive asynchronously, so each check polls
 * DiscordStandIn.presences through waitFor.
 */
package com.music.bitchord.data.discord

import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.clearDiscordPresence
import com.music.bitchord.playback.pushDiscordPresence
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.DiscordStandIn
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class DiscordRPCTest {
    /**
     * Polls every 20 ms for up to 5 s, then asserts once more, so a condition that never holds
     * fails the test after the deadline instead of hanging.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun aTokenConnectsShowsThePlayingSongAndDisconnectClearsIt() = runBlocking {
        StandInServer.start()
        val rpc = DiscordRPC(RuntimeEnvironment.getApplication(), "discord-token")
        val song = Song("ghCoast0009", "Coastline", "Mira Sol, Harbour Line", null)
        pushDiscordPresence(rpc, song, 30_000, 233_000, 1f)

        // Reads the activities array published under this token, or null while nothing has
        // arrived.
        fun activities() = DiscordStandIn.presences["discord-token"]?.get("activities")?.jsonArray
        waitFor { activities()?.size == 1 }
        val activity = activities()!![0].jsonObject
        // details carries the song title and state carries the artist string as given.
        assertEquals("Coastline", activity["details"]!!.jsonPrimitive.content)
        assertEquals("Mira Sol, Harbour Line", activity["state"]!!.jsonPrimitive.content)
        val times = activity["timestamps"]!!.jsonObject
        // End minus start equals the 233_000 passed to pushDiscordPresence, whichever absolute
        // times were chosen.
        assertEquals(233_000L, times["end"]!!.jsonPrimitive.content.toLong() - times["start"]!!.jsonPrimitive.content.toLong())

        clearDiscordPresence(rpc)
        // Clearing leaves the token's entry with an empty activities array; only closeRPC removes
        // the entry itself.
        waitFor { activities()?.isEmpty() == true }
        rpc.closeRPC()
        waitFor { !DiscordStandIn.presences.containsKey("discord-token") }
    }
}
