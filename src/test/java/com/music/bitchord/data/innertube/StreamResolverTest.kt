/*
 * Tests StreamResolver. It must resolve a video ID to an address whose bytes match Media.wav, and
 * still resolve when the player offers only ciphered formats. It ranks adaptive formats by whether
 * they have an address, by bitrate and by network metering. For downloads, it picks Opus under a
 * bitrate ceiling. Metering is fed in through the network callbacks the app has registered.
 */
package com.music.bitchord.data.innertube

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import stubs.server.Media
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class StreamResolverTest {
    @Test
    fun resolveGivesAnAddressWhoseBytesAreTheSongs() = runBlocking {
        StandInServer.start()
        val url = StreamResolver.resolve("nlNeon00002")

        assertArrayEquals(Media.wav("nlNeon00002"), URL(url).readBytes())
        // contentLength reports the same byte count as the audio the address serves.
        assertEquals(Media.wav("nlNeon00002").size.toLong(), StreamResolver.contentLength("nlNeon00002"))
    }

    @Test
    fun extractionResolvesWhenThePlayerOffersOnlyCipheredFormats() = runBlocking {
        StandInServer.start()
        // playerStream records an outcome per client name in this map; a LinkedHashMap keeps them
        // in the order tried.
        val outcomes = LinkedHashMap<String, String>()

        // playerStream gives null here, yet the WEB_REMIX outcome is "OK, ciphered" and resolve
        // still returns the song's bytes.
        assertNull(StreamResolver.playerStream("ltFog000012", StreamResolver::rankForPlayback, outcomes))
        assertEquals("OK, ciphered", outcomes["WEB_REMIX"])
        assertArrayEquals(Media.wav("ltFog000012"), URL(StreamResolver.resolve("ltFog000012")).readBytes())
    }

    /**
     * Five formats: the 135 kbps Opus has only a signatureCipher, three audio formats have a url,
     * and one is video.
     */
    private val answer = Json.parseToJsonElement(
        """{"streamingData":{"adaptiveFormats":[
            {"itag":251,"signatureCipher":"s=x","mimeType":"audio/webm; codecs=\"opus\"","averageBitrate":135000},
            {"itag":140,"url":"https://a/140","mimeType":"audio/mp4; codecs=\"mp4a.40.2\"","averageBitrate":129000},
            {"itag":250,"url":"https://a/250","mimeType":"audio/webm; codecs=\"opus\"","averageBitrate":70000},
            {"itag":249,"url":"https://a/249","mimeType":"audio/webm; codecs=\"opus\"","averageBitrate":52000},
            {"itag":137,"url":"https://a/137","mimeType":"video/mp4; codecs=\"avc1\"","averageBitrate":4000000}]}}""",
    ).jsonObject

    /** Tells the app's network callback that the network is (not) metered. */
    private fun network(metered: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // A capability set without NOT_METERED counts as metered.
        if (!metered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Every registered callback is called with the active network, so this relies on the app
        // having registered one and on an active network existing.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
    }

    @Test
    fun playbackRanksFormatsWithAnAddressFirstThenTheBestOrOnAMeteredNetworkTheLightest() {
        network(metered = false)
        // Unmetered: formats with a url rank by bitrate descending (129000, 70000, 52000), then
        // the ciphered format with a null url; the video format is left out.
        assertEquals(listOf("https://a/140", "https://a/250", "https://a/249", null), StreamResolver.rankForPlayback(answer).map { it.url })
        network(metered = true)
        // Metered: the same formats with a url rank ascending, lightest first, and the ciphered
        // one still comes last.
        assertEquals(listOf("https://a/249", "https://a/250", "https://a/140", null), StreamResolver.rankForPlayback(answer).map { it.url })
    }

    @Test
    fun downloadsKeepOpusUnderTheCeiling() {
        // From the answer, averageBitrate 70000 and 52000 become 70 and 52 kbps, highest first;
        // the 135 kbps format exceeds the ceiling of 100.
        assertEquals(listOf(70, 52), StreamResolver.pickOpus(answer, 100).map { it.kbps })

        val opus = listOf(135, 70).map { it to AudioStream("https://a/$it", DeliveryMethod.PROGRESSIVE_HTTP, it, MediaFormat.WEBMA_OPUS) }
        // underCeiling picks the highest bitrate under the ceiling: 70 of {135, 70} for 100, and
        // nothing for 60.
        assertEquals(70, StreamResolver.underCeiling(opus, 100)?.averageBitrate)
        assertNull(StreamResolver.underCeiling(opus, 60))
    }
}
