package com.music.bitchord.data.lyrics

import com.music.bitchord.data.Http
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.childObject
import com.music.bitchord.data.innertube.childString
import com.music.bitchord.data.innertube.findString
import java.net.URLEncoder
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Synced lyrics from the providers the user enabled, asked in the saved order. */
object LyricsRepository {
    /** One song's lines (gaps planted) and the provider that gave them. */
    data class Lyrics(val lines: List<LyricLine>, val source: LyricsSource)

    private class Query(val videoId: String, val title: String, val artist: String, val durationMs: Long, val album: String?)

    /**
     * Asks each enabled source in [order] and returns the first synced lyrics found, or null
     * when none has them. With [prioritizeSyllable] a later source's word-synced lines beat an
     * earlier source's line-synced ones, which are kept only as the fallback.
     */
    suspend fun lyrics(
        videoId: String,
        title: String,
        artist: String,
        durationMs: Long,
        album: String?,
        sources: Set<LyricsSource>,
        order: List<LyricsSource>,
        prioritizeSyllable: Boolean,
    ): Lyrics? = withContext(Dispatchers.IO) {
        val query = Query(videoId, title, artist, durationMs, album)
        var lineSynced: Lyrics? = null
        for (source in order.filter { it in sources }) {
            val lines = runCatching { fetch(source, query) }
                .onFailure { TrackLog.d("BitChord", "${source.label} lyrics failed: ${it.message}", videoId) }
                .getOrNull()
            if (lines.isNullOrEmpty()) continue
            val found = Lyrics(lines.withInstrumentalGaps(), source)
            if (!prioritizeSyllable || lines.any { it.isWordSynced }) return@withContext found
            if (lineSynced == null) lineSynced = found
        }
        lineSynced
    }

    private suspend fun fetch(source: LyricsSource, query: Query): List<LyricLine>? = when (source) {
        LyricsSource.LRCLIB -> lrclib(query)
        LyricsSource.NETEASE -> netease(query)
        LyricsSource.YOUTUBE_MUSIC -> youtubeMusic(query.videoId)
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun json(address: String): JsonObject = Json.parseToJsonElement(Http.text(address)).jsonObject

    private fun JsonObject.lyricOf(key: String) = (get(key) as? JsonObject)?.get("lyric")?.jsonPrimitive?.contentOrNull

    /** LRCLIB matches by title, artist, album and a duration within 2 s; 404 means it has none. */
    private fun lrclib(query: Query): List<LyricLine>? {
        val album = query.album?.takeIf { it.isNotEmpty() }?.let { "&album_name=${enc(it)}" }.orEmpty()
        val record = try {
            json(
                "https://lrclib.net/api/get?track_name=${enc(query.title)}&artist_name=${enc(query.artist)}" +
                    "$album&duration=${query.durationMs / 1000}",
            )
        } catch (e: Http.HttpException) {
            if (e.code == 404) return null else throw e
        }
        return record["syncedLyrics"]?.jsonPrimitive?.contentOrNull?.let(::parseLrc)
    }

    /**
     * NetEase's search is loose, so the hit whose length is within 2 s of the track is taken;
     * its word-timed YRC wins over its line-synced LRC.
     */
    private fun netease(query: Query): List<LyricLine>? {
        val songs = json("https://music.163.com/api/search/get?s=${enc("${query.title} ${query.artist}")}&type=1&limit=10")["result"]
            ?.jsonObject?.get("songs")?.jsonArray ?: return null
        val id = songs.map { it.jsonObject }.firstOrNull {
            abs((it["duration"]?.jsonPrimitive?.longOrNull ?: 0L) - query.durationMs) <= 2_000
        }?.get("id")?.jsonPrimitive?.content ?: return null
        val lyric = json("https://music.163.com/api/song/lyric/v1?id=$id&lv=-1&yv=-1")
        return lyric.lyricOf("yrc")?.let(::parseYrc)?.takeIf { it.isNotEmpty() }
            ?: lyric.lyricOf("lrc")?.let(::parseLrc)
    }

    /**
     * YouTube Music: the watch page's lyrics tab, browsed for its timed lines, each with the
     * cue range it is sung in. A tab holding only untimed text gives null.
     */
    private suspend fun youtubeMusic(videoId: String): List<LyricLine>? {
        val tabs = Innertube.next(videoId).findArray("tabs") ?: return null
        val browseId = tabs.firstOrNull { it.findString("pageType") == "MUSIC_PAGE_TYPE_TRACK_LYRICS" }
            ?.findString("browseId") ?: return null
        return Innertube.browse(browseId).findArray("timedLyricsData")?.map { cue ->
            val range = cue.childObject("cueRange")
            LyricLine(
                range.childString("startTimeMilliseconds")!!.toLong(),
                cue.childString("lyricLine").orEmpty(),
                sungUntilMs = range.childString("endTimeMilliseconds")?.toLong(),
            )
        }
    }

    private fun JsonElement.findArray(key: String): JsonArray? = when (this) {
        is JsonObject -> get(key) as? JsonArray ?: values.firstNotNullOfOrNull { it.findArray(key) }
        is JsonArray -> firstNotNullOfOrNull { it.findArray(key) }
        else -> null
    }
}

private val lrcLine = Regex("""^\[(\d+):(\d+(?:\.\d+)?)](.*)$""")
private val lrcWord = Regex("""<(\d+):(\d+(?:\.\d+)?)>""")
private val yrcLine = Regex("""^\[(\d+),(\d+)](.*)$""")
private val yrcWord = Regex("""\((\d+),(\d+),-?\d+\)""")

private fun lrcMs(minutes: String, seconds: String) = minutes.toLong() * 60_000 + (seconds.toDouble() * 1000).roundToLong()

/**
 * Parses LRC, enhanced LRC included: `[mm:ss.xx]` starts a line, `<mm:ss.xx>` a word. A word
 * is sung until the next tag; the last one until a trailing end tag, else the next line.
 * Metadata tags such as `[ar:...]` are skipped.
 */
internal fun parseLrc(text: String): List<LyricLine> {
    val raw = text.lines().mapNotNull { lrcLine.find(it.trim()) }
        .map { lrcMs(it.groupValues[1], it.groupValues[2]) to it.groupValues[3] }
        .sortedBy { it.first }
    return raw.mapIndexed { index, (time, body) ->
        val tags = lrcWord.findAll(body).toList()
        val words = tags.mapIndexedNotNull { i, tag ->
            val word = body.substring(tag.range.last + 1, tags.getOrNull(i + 1)?.range?.first ?: body.length).trim()
            if (word.isEmpty()) return@mapIndexedNotNull null
            val start = lrcMs(tag.groupValues[1], tag.groupValues[2])
            val end = tags.getOrNull(i + 1)?.let { lrcMs(it.groupValues[1], it.groupValues[2]) }
                ?: raw.getOrNull(index + 1)?.first ?: start
            LyricWord(word, start, end)
        }
        LyricLine(time, body.replace(lrcWord, "").trim(), words)
    }
}

/** Parses NetEase's YRC: `[lineStart,lineDuration]` then `(start,duration,0)word` per word, in ms. */
internal fun parseYrc(text: String): List<LyricLine> = text.lines().mapNotNull { yrcLine.find(it.trim()) }.map { line ->
    val body = line.groupValues[3]
    val tags = yrcWord.findAll(body).toList()
    val words = tags.mapIndexed { i, tag ->
        val start = tag.groupValues[1].toLong()
        val word = body.substring(tag.range.last + 1, tags.getOrNull(i + 1)?.range?.first ?: body.length)
        LyricWord(word.trim(), start, start + tag.groupValues[2].toLong())
    }.filter { it.text.isNotEmpty() }
    LyricLine(line.groupValues[1].toLong(), body.replace(yrcWord, "").trim(), words)
}.sortedBy { it.timeMs }
