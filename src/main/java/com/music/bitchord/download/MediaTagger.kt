package com.music.bitchord.download

import android.content.Context
import android.net.Uri
import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.artworkAt
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Writes a song's title, artist, album, lyrics and cover into its file: an ID3v2.4 tag for
 * MP3, Vorbis comments and a picture block for FLAC.
 */
object MediaTagger {
    class Artwork(val bytes: ByteArray, val mime: String)

    fun carriesTags(extension: String) = extension == "mp3" || extension == "flac"

    /** The track's cover, or null when it has none or it can't be fetched. */
    fun artworkFor(track: Song): Artwork? = track.thumbnailUrl?.let { url ->
        runCatching {
            val connection = URL(artworkAt(url, 544)).openConnection() as HttpURLConnection
            try {
                Artwork(connection.inputStream.use { it.readBytes() }, connection.contentType ?: "image/jpeg")
            } finally {
                connection.disconnect()
            }
        }.onFailure { DebugLog.w("BitChord", "no cover for ${track.videoId}: ${it.message}") }.getOrNull()
    }

    /**
     * Tags the file at [uri] when its container [carriesTags]; one whose container can't be read
     * is kept as it is, untagged.
     */
    fun embed(context: Context, uri: Uri, track: Song, extension: String, lyrics: LyricsTag.Embeddable?, artwork: Artwork?) {
        if (!carriesTags(extension)) return
        val resolver = context.contentResolver
        val tagged = runCatching {
            val audio = resolver.openInputStream(uri)!!.use { it.readBytes() }
            if (extension == "mp3") id3(audio, track, lyrics, artwork) else flac(audio, track, lyrics, artwork)
        }.onFailure { DebugLog.w("BitChord", "couldn't tag ${track.videoId}: ${it.message}") }.getOrNull() ?: return
        resolver.openOutputStream(uri, "wt")!!.use { it.write(tagged) }
    }

    private fun be(n: Int) = byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())

    private fun le(n: Int) = be(n).reversedArray()

    private fun syncsafe(n: Int) = byteArrayOf((n shr 21 and 0x7f).toByte(), (n shr 14 and 0x7f).toByte(), (n shr 7 and 0x7f).toByte(), (n and 0x7f).toByte())

    private fun id3(audio: ByteArray, track: Song, lyrics: LyricsTag.Embeddable?, artwork: Artwork?): ByteArray {
        val frames = ByteArrayOutputStream()
        fun frame(id: String, body: ByteArray) = frames.write(id.toByteArray() + syncsafe(body.size) + byteArrayOf(0, 0) + body)
        // Encoding 3 is UTF-8; a zero byte ends a description.
        fun text(value: String) = byteArrayOf(3) + value.toByteArray()
        frame("TIT2", text(track.title))
        frame("TPE1", text(track.artist))
        track.albumName?.let { frame("TALB", text(it)) }
        lyrics?.let { frame("USLT", byteArrayOf(3) + "eng".toByteArray() + byteArrayOf(0) + it.text.toByteArray()) }
        // Picture type 3 is the front cover.
        artwork?.let { frame("APIC", byteArrayOf(3) + it.mime.toByteArray() + byteArrayOf(0, 3, 0) + it.bytes) }
        // A tag the file already has is replaced.
        val start = if (audio.size > 10 && String(audio, 0, 3) == "ID3") {
            10 + (6..9).fold(0) { size, i -> size shl 7 or (audio[i].toInt() and 0x7f) }
        } else 0
        return "ID3".toByteArray() + byteArrayOf(4, 0, 0) + syncsafe(frames.size()) + frames.toByteArray() + audio.copyOfRange(start, audio.size)
    }

    private fun flac(audio: ByteArray, track: Song, lyrics: LyricsTag.Embeddable?, artwork: Artwork?): ByteArray {
        check(String(audio, 0, 4) == "fLaC") { "not a FLAC stream" }
        val blocks = mutableListOf<Pair<Int, ByteArray>>()
        var at = 4
        do {
            val last = audio[at].toInt() and 0x80 != 0
            val type = audio[at].toInt() and 0x7f
            val length = (1..3).fold(0) { n, i -> n shl 8 or (audio[at + i].toInt() and 0xff) }
            // Old comments, pictures and padding give way to the new blocks.
            if (type !in setOf(1, 4, 6)) blocks += type to audio.copyOfRange(at + 4, at + 4 + length)
            at += 4 + length
        } while (!last)
        val comments = listOfNotNull("TITLE=${track.title}", "ARTIST=${track.artist}", track.albumName?.let { "ALBUM=$it" }, lyrics?.let { "LYRICS=${it.text}" })
            .map { it.toByteArray() }
        val vendor = "BitChord".toByteArray()
        blocks += 4 to comments.fold(le(vendor.size) + vendor + le(comments.size)) { body, c -> body + le(c.size) + c }
        // Type 3 (front cover), the mime type, an empty description, unknown size and colours.
        artwork?.let { blocks += 6 to be(3) + be(it.mime.length) + it.mime.toByteArray() + ByteArray(20) + be(it.bytes.size) + it.bytes }
        val out = ByteArrayOutputStream()
        out.write("fLaC".toByteArray())
        blocks.forEachIndexed { i, (type, body) ->
            out.write(byteArrayOf((if (i == blocks.lastIndex) type or 0x80 else type).toByte()) + be(body.size).copyOfRange(1, 4) + body)
        }
        out.write(audio, at, audio.size - at)
        return out.toByteArray()
    }
}
