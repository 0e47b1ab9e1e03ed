/*
 * Tests song and collection downloads against the StandInServer. Covered are saved files with
 * embedded tags, adopting a file already present, deletion, the failure message and FLAC tagging.
 * Setup sets NORMAL quality, which by its comment keeps downloads on YouTube's copy, and one test
 * raises it to HIGH after ranking the module index first. downloaded waits on each job, checks
 * that exactly those ids are saved, and returns their saved URIs. id3 walks an ID3v2 tag so tests
 * can read its frames and the audio after it.
 */
package com.music.bitchord.download

import android.app.Application
import android.net.Uri
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.DownloadQuality
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.deleteDownloadCollection
import com.music.bitchord.deleteSelectedDownloads
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.Media
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the thumbnail URL is built from StandInServer.url each time it is read, after
     * start has run in setup.
     */
    private val nightDrive get() = Song("nlDrive0001", "Night Drive", "The Lanterns", StandInServer.url("lh3.googleusercontent.com", "lanterns=w120-h120"), "3:04")
    private val neonRain = Song("nlNeon00002", "Neon Rain", "The Lanterns", null, "3:21")

    @Before
    fun start() {
        StandInServer.start()
        // YouTube's copy, with no music source asked.
        AppSettings.setDownloadQuality(DownloadQuality.NORMAL)
    }

    /**
     * The !! fails the test if the URI cannot be opened.
     */
    private fun bytesOf(uri: String) = app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }

    private fun downloaded(vararg songs: Song) = runBlocking {
        songs.forEach { Downloads.download(app, it).join() }
        // The active-downloads state is the failure message, so a failed job shows its state.
        assertEquals(Downloads.active.value.toString(), songs.map { it.videoId }.toSet(), Downloads.getDownloadedSongs(app).map { it.videoId }.toSet())
        // getValue throws for a song with no saved entry.
        songs.map { Downloads.saved.value.getValue(it.videoId) }
    }

    /** The ID3v2 frames of [bytes] by id, and where the audio after the tag starts. */
    private fun id3(bytes: ByteArray): Pair<Map<String, ByteArray>, Int> {
        assertEquals("ID3", String(bytes, 0, 3))
        // Each size byte adds 7 bits, big-endian (bytes 0,0,2,1 give 2 * 128 + 1 = 257). The tag
        // size sits at offset 6 of the 10-byte header.
        fun size(at: Int) = (at until at + 4).fold(0) { n, i -> n shl 7 or bytes[i].toInt() }
        val end = 10 + size(6)
        val frames = mutableMapOf<String, ByteArray>()
        var at = 10
        while (at < end) {
            // Each frame has a 10-byte header: a 4-byte id, a 4-byte size read the same 7-bit way,
            // then 2 flag bytes. The body follows.
            frames[String(bytes, at, 4)] = bytes.copyOfRange(at + 10, at + 10 + size(at + 4))
            at += 10 + size(at + 4)
        }
        // end is where the tag stops, so the audio starts there.
        return frames to end
    }

    @Test
    fun aSourceCopyIsSavedWithItsTagsAndSurvivesARestart() = runBlocking {
        // The module index goes first in the ranking, and HIGH quality makes the download ask the
        // sources instead of YouTube.
        val module = SourceRegistry.identify("https://modules.example.com/index.json", null).getOrThrow()
        SourceRegistry.reorder(listOf(module) + SourceRegistry.configs())
        AppSettings.setDownloadQuality(DownloadQuality.HIGH)
        val (uri) = downloaded(nightDrive)

        val bytes = bytesOf(uri)
        val (frames, audioStart) = id3(bytes)
        // The first byte of a text frame is its encoding, so the string starts at 1.
        assertEquals("Night Drive", String(frames.getValue("TIT2"), 1, frames.getValue("TIT2").size - 1))
        assertEquals("The Lanterns", String(frames.getValue("TPE1"), 1, frames.getValue("TPE1").size - 1))
        assertTrue(String(frames.getValue("USLT")).contains("[00:12.00]Night drive home"))
        val cover = frames.getValue("APIC")
        // The picture frame holds encoding 3, the MIME type with its terminator, picture type 3
        // (front cover) and an empty description terminator: 13 bytes. The PNG signature follows,
        // with PNG at bytes 14 to 16.
        assertEquals("\u0003image/png\u0000\u0003\u0000" to "PNG", String(cover, 0, 13) to String(cover, 14, 3))
        // The audio after the tag equals the server's WAV bytes exactly, so tagging only puts
        // bytes in front of it.
        assertArrayEquals(Media.wav("nlDrive0001"), bytes.copyOfRange(audioStart, bytes.size))

        // A restart reads the saved songs back.
        Downloads._savedMetadata.value = emptyMap()
        // The in-memory metadata is emptied first, so init must read the saved songs back from
        // storage. The result carries the file URI as filePath.
        Downloads.init(app)
        assertEquals(listOf(nightDrive.copy(filePath = uri)), Downloads.getDownloadedSongs(app))
    }

    @Test
    fun aFileAlreadyInMusicIsAdoptedNotDownloadedAgain() = runBlocking {
        // A three-byte file is written under the name downloads would give this song. download
        // must return that file and leave its bytes unchanged.
        val present = DownloadStore.begin(app, DownloadStore.fileNameFor(nightDrive, "mka"), "audio/x-matroska")
            .apply { openStream().use { it.write(byteArrayOf(1, 2, 3)) } }
            .commit()
        assertEquals(listOf(present), downloaded(nightDrive))
        assertArrayEquals(byteArrayOf(1, 2, 3), bytesOf(present))
    }

    @Test
    fun deletingASongRemovesItsFile() = runBlocking {
        val (uri) = downloaded(nightDrive)
        assertArrayEquals(Media.wav("nlDrive0001"), bytesOf(uri))
        assertTrue(Downloads.delete(app, nightDrive.videoId))
        // The file itself is gone, not only the entry.
        assertFalse(DownloadStore.exists(app, Uri.parse(uri)))
        assertEquals(emptyList<Song>(), Downloads.getDownloadedSongs(app))
    }

    @Test
    fun deletingASelectionRemovesEachSong() = runBlocking {
        val uris = downloaded(nightDrive, neonRain)
        deleteSelectedDownloads(listOf(nightDrive, neonRain), app)
        assertTrue(uris.none { DownloadStore.exists(app, Uri.parse(it)) })
        assertEquals(emptyList<Song>(), Downloads.getDownloadedSongs(app))
    }

    @Test
    fun deletingACollectionRemovesItsSongsAndItsRecord() = runBlocking {
        Downloads.downloadCollection(app, "MPREb_lanterns01", "Night Lanterns", null, listOf(nightDrive, neonRain)).forEach { it.join() }
        // recordIdOf returns the collection's browse id while it is downloaded, and null after
        // deletion.
        assertEquals("MPREb_lanterns01", Downloads.recordIdOf("MPREb_lanterns01"))
        assertEquals(listOf(2), Downloads.getDownloadedCollections(app).map { it.songs.size })

        deleteDownloadCollection(app, "MPREb_lanterns01")
        assertNull(Downloads.recordIdOf("MPREb_lanterns01"))
        assertEquals(emptyList<Song>(), Downloads.getDownloadedSongs(app))
    }

    @Test
    fun aSongWithNoStreamLeavesAFailedEntryWithAFriendlyMessage() = runBlocking {
        Downloads.download(app, Song("nosuchsong0", "Nothing", "Nobody", null)).join()
        // A song with no stream leaves a Failed entry with this message and saves nothing.
        assertEquals(DownloadState.Failed("No downloadable audio for this track"), Downloads.active.value["nosuchsong0"])
        assertEquals(emptyList<Song>(), Downloads.getDownloadedSongs(app))
    }

    @Test
    fun aFlacGetsVorbisCommentsAndACoverAfterItsStreamInfo() {
        // These bytes must come out unchanged after the metadata blocks.
        val audio = byteArrayOf(-1, -8, 1, 2)
        val entry = DownloadStore.begin(app, "tagged.flac", "audio/flac")
        // fLaC is followed by one block header: 0x80 (last flag set, type 0 STREAMINFO) and a
        // 24-bit length of 34, then 34 zero bytes.
        entry.openStream().use { it.write("fLaC".toByteArray() + byteArrayOf(-128, 0, 0, 34) + ByteArray(34) + audio) }
        // Tagging goes through tagUri before commit, so the committed file already holds the new
        // blocks.
        MediaTagger.embed(app, entry.tagUri, nightDrive, "flac", LyricsTag.Embeddable("[00:12.00]Night drive home"), MediaTagger.Artwork(byteArrayOf(7), "image/png"))

        val bytes = bytesOf(entry.commit())
        val headers = mutableListOf<Int>()
        var at = 4
        // Each header byte keeps the type in its low 7 bits and the last-block flag in 0x80. The
        // loop stops after the flagged block.
        while (headers.lastOrNull()?.and(0x80) != 0x80) {
            headers += bytes[at].toInt() and 0xff
            // Skip the 4-byte header plus the 24-bit big-endian length, so that at ends at the
            // first audio byte.
            at += 4 + (1..3).fold(0) { n, i -> n shl 8 or (bytes[at + i].toInt() and 0xff) }
        }
        // STREAMINFO stays first, the comments follow, the picture ends the metadata.
        assertEquals(listOf(0, 4, 6 or 0x80), headers)
        // ISO-8859-1 maps every byte to one character, so ASCII text can be searched without
        // decode errors.
        val text = String(bytes, Charsets.ISO_8859_1)
        assertTrue(listOf("TITLE=Night Drive", "ARTIST=The Lanterns", "LYRICS=[00:12.00]Night drive home", "image/png").all { it in text })
        assertArrayEquals(audio, bytes.copyOfRange(at, bytes.size))
    }
}
