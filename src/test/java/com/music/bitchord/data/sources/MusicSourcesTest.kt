/*
 * Tests how music sources are identified, health-checked, searched, ranked and used to pick
 * streams, against the local StandInServer started before each test. Each test sets its source
 * list through useSources. useSources identifies the sample addon and module index, merges them
 * with the registry's current configs keyed by kind, and reorders the registry in the order the
 * kinds are given. Search rows, the resolver's choice and the YouTube substitute all depend on
 * that order. A test that needs another order calls useSources again.
 */
package com.music.bitchord.data.sources

import androidx.compose.runtime.mutableStateOf
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.DownloadQuality
import com.music.bitchord.data.sources.addon.DetectedFormat
import com.music.bitchord.ui.screens.identifySource
import com.music.bitchord.ui.screens.manifestNameOf
import com.music.bitchord.ui.screens.probeSourceHealth
import com.music.bitchord.ui.sourceResults
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class MusicSourcesTest {
    private val addonUrl = "https://addon.example.com/manifest.json"
    private val indexUrl = "https://modules.example.com/index.json"
    private val nightDrive = Song("nlDrive0001", "Night Drive", "The Lanterns", null, "3:04")

    @Before
    fun start() {
        // The dead-port test calls this again in its finally block, after clearing the
        // bitchord.hosts property, so later tests run under the same setup.
        StandInServer.start()
    }

    /**
     * The starting config is always of kind ADDON. The module assertions show that the returned
     * kind comes from what is detected at the URL, not from this config.
     */
    private fun identified(url: String) =
        runBlocking { identifySource(mutableStateOf(url), SourceConfig(kind = SourceKind.ADDON), isNew = true) }

    /** The sample addon and module index added, and the sources ordered by [kinds]. */
    private fun useSources(vararg kinds: SourceKind) {
        // getOrThrow makes a failed identification fail the test at this point, not later inside
        // reorder.
        val added = listOf(identified(addonUrl).getOrThrow(), identified(indexUrl).getOrThrow())
        // associateBy keeps the last config for each kind, so an added addon or module replaces
        // any existing config of that kind. getValue throws for a kind that is not in this map.
        val all = (SourceRegistry.configs() + added).associateBy { it.kind }
        SourceRegistry.reorder(kinds.map(all::getValue))
    }

    @Test
    fun identifyingAnAddonOrAModuleIndexGivesAConfig() = runBlocking {
        val addon = identified(addonUrl).getOrThrow()
        // For an addon, baseUrl loses the /manifest.json path. The module index keeps its full
        // URL, as the next assertion shows.
        assertEquals(SourceKind.ADDON to "https://addon.example.com", addon.kind to addon.baseUrl)
        val index = identified(indexUrl).getOrThrow()
        assertEquals(SourceKind.MODULE to indexUrl, index.kind to index.baseUrl)
        val neither = "https://modules.example.com/api/search?q=night"
        // A search URL on the module host is detected as Unsupported. Identifying it fails rather
        // than falling back to the ADDON kind it started with.
        assertTrue(SourceRegistry.detect(neither) is DetectedFormat.Unsupported)
        assertTrue(identified(neither).isFailure)
    }

    @Test
    fun theHealthProbeReachesTheSourcesButNotADeadPort() = runBlocking {
        // The addon reports its manifest name. The index reports a module count, here 1.
        assertEquals(SourceHealth.Ok("Sample Addon"), probeSourceHealth(identified(addonUrl).getOrThrow()))
        assertEquals(SourceHealth.Ok("1 modules"), probeSourceHealth(identified(indexUrl).getOrThrow()))
        // Binding port 0 takes a free port, and use closes the socket right away. Nothing should
        // be listening there during the probe.
        val dead = ServerSocket(0).use { it.localPort }
        // The property stays cleared only for this probe. The finally block restarts the
        // StandInServer before the next test.
        System.clearProperty("bitchord.hosts")
        try {
            val health = probeSourceHealth(SourceConfig(kind = SourceKind.ADDON, baseUrl = "http://127.0.0.1:$dead"))
            // Passing health.toString() as the message shows which state came back if the check
            // fails.
            assertTrue(health.toString(), health is SourceHealth.Unreachable)
        } finally {
            StandInServer.start()
        }
    }

    @Test
    fun aSearchThroughEachSourceReturnsItsTracksAndTheyPlay() = runBlocking {
        // YouTube is ranked second. The addon's row should land above it and the module and
        // JioSaavn rows below it.
        useSources(SourceKind.ADDON, SourceKind.YOUTUBE, SourceKind.MODULE, SourceKind.JIOSAAVN)
        val (above, below) = sourceResults(SearchFilter.SONGS, "night drive")
        val rows = (above + below).map { (it as SearchResult.Track).song }
        // Exactly three rows, one from each non-YouTube source. The cast on the previous line
        // fails if any row is not a track.
        assertEquals(List(3) { "Night Drive" }, rows.map { it.title })
        // One row each, in the user's order: the addon above YouTube, the module and JioSaavn below.
        val order = SourceRegistry.configs().filter { it.kind != SourceKind.YOUTUBE }.map { it.id }
        // parseTrackKey splits a row's key back into its source id (first), so this compares each
        // row's source with the registry order.
        assertEquals(order, rows.map { SourceRegistry.parseTrackKey(it.videoId)?.first })
        assertEquals(1, above.size)
        // The first active source is the addon and has a manifest name. The last is JioSaavn and
        // has none.
        assertEquals("Sample Addon", manifestNameOf(SourceRegistry.active().first()))
        assertNull(manifestNameOf(SourceRegistry.active().last()))
        // The last 11 characters of each key are the track id (nlDrive0001 is 11 long). Each
        // pinned stream URL must contain that id.
        for (row in rows) assertTrue(row.videoId, SourceResolver.pinnedStream(row.videoId)?.url?.contains(row.videoId.takeLast(11)) == true)
    }

    @Test
    fun theResolverTakesTheBetterFormatButNoLosslessForALossyDownload() = runBlocking {
        useSources(SourceKind.MODULE, SourceKind.JIOSAAVN, SourceKind.ADDON, SourceKind.YOUTUBE)
        // nightDrive is 3:04 long. The target built from it is what every resolver call below
        // matches against.
        val target = TrackMatcher.targetOf(nightDrive)
        val others = SourceRegistry.active().filter { it.kind != SourceKind.YOUTUBE }
        // The addon is ranked third here but wins, because waitForAll lets every source answer and
        // its lossless format beats the higher-ranked ones.
        val (source, best) = SourceResolver.bestAcross(others, target, StreamRequest.Best, waitForAll = true)!!
        assertEquals(SourceKind.ADDON to true, source.kind to best.format.isLossless)

        // HIGH asks for the top lossy tier. The result is a 320 kbps lossy format even though a
        // lossless one exists.
        val lossy = SourceResolver.forDownload(target, SourceResolver.requestForDownload(DownloadQuality.HIGH))!!
        assertEquals(false to 320, lossy.format.isLossless to lossy.format.bitrateKbps)
        val lossless = SourceResolver.forDownload(target, SourceResolver.requestForDownload(DownloadQuality.LOSSLESS))
        assertEquals("flac", lossless?.format?.codec)
        // Below the top lossy tier the download stays with YouTube.
        assertNull(SourceResolver.forDownload(target, SourceResolver.requestForDownload(DownloadQuality.NORMAL)))
    }

    @Test
    fun aYouTubeTrackPlaysFromASourceRankedAboveYouTube() = runBlocking {
        // The video has another id (nlDriveMV13), a decorated title and length 3:10. It must still
        // match the 3:04 audio track nlDrive0001.
        val video = TrackMatcher.targetOf(Song("nlDriveMV13", "Night Drive (Official Video)", "The Lanterns", null, "3:10", isVideo = true))
        useSources(SourceKind.YOUTUBE, SourceKind.ADDON)
        // With YouTube ranked first, nothing replaces its own stream.
        assertNull(SourceResolver.substituteForYouTube(video))
        useSources(SourceKind.ADDON, SourceKind.YOUTUBE)
        // Once the addon is ranked above YouTube, its FLAC for nlDrive0001 is used.
        assertTrue(SourceResolver.substituteForYouTube(video)!!.url.endsWith("addon.example.com/audio/nlDrive0001.flac"))
    }
}
