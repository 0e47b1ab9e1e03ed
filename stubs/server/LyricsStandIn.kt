/*
 * Stand-in for the lyrics providers: LRCLIB (lrclib.net, /api/get with line-synced LRC), NetEase
 * Cloud Music (music.163.com, /api/search/get and /api/song/lyric/v1 with LRC and word-timed YRC)
 * and YouTube Music's lyrics tab (served through InnertubeStandIn's next and browse, as timed
 * lines). All answer from the catalog's enhanced LRC, matching as those services do.
 */
package stubs.server

import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object LyricsStandIn {
    private val catalog get() = Catalog.instance
    private val wordTag = Regex("""<(\d+):(\d+(?:\.\d+)?)>""")
    private val lineTag = Regex("""^\[(\d+):(\d+(?:\.\d+)?)]""")

    private fun ms(m: MatchResult) = m.groupValues[1].toLong() * 60_000 + (m.groupValues[2].toDouble() * 1000).roundToLong()

    /** The lyrics with word tags dropped: what a line-synced provider holds. */
    private fun lineLrc(track: Track) = catalog.lyrics[track.videoId]?.lines()?.joinToString("\n") { it.replace(wordTag, "") }

    /** The catalog track named [title] by an artist [artist] names, within 2 s of [seconds]. */
    private fun find(title: String?, artist: String?, seconds: Double?) = catalog.songs.firstOrNull { track ->
        track.title.equals(title, true) &&
            track.artists.mapNotNull { catalog.artist(it)?.name }.any { artist.orEmpty().contains(it, true) } &&
            (seconds == null || abs(track.durationSec - seconds) <= 2)
    }

    val lrclib = Host { request ->
        if (request.path != "/api/get") return@Host null
        val q = request.query
        val track = find(q["track_name"], q["artist_name"], q["duration"]?.toDoubleOrNull())
        val synced = track?.let(::lineLrc) ?: return@Host Response.json(
            buildJsonObject { put("code", 404); put("name", "TrackNotFound"); put("message", "Failed to find specified track") }, 404,
        )
        Response.json(
            buildJsonObject {
                put("id", catalog.songs.indexOf(track) + 1)
                put("trackName", track.title)
                put("artistName", catalog.artistNames(track))
                put("albumName", track.album?.let { catalog.album(it)?.title })
                put("duration", track.durationSec)
                put("instrumental", false)
                put("plainLyrics", synced.lines().joinToString("\n") { it.replace(lineTag, "") })
                put("syncedLyrics", synced)
            },
        )
    }

    private fun neteaseId(track: Track) = 1_900_000L + catalog.songs.indexOf(track)

    /** YRC: `[lineStart,lineDuration]` then `(start,duration,0)word`; a word lasts until the next tag, the song's end at the last. */
    private fun yrc(track: Track): String? {
        val lines = catalog.lyrics[track.videoId]?.lines().orEmpty().mapNotNull { line ->
            lineTag.find(line)?.let { ms(it) to line.substring(it.range.last + 1) }
        }
        if (lines.none { wordTag.containsMatchIn(it.second) }) return null
        return lines.mapIndexed { i, (start, body) ->
            val next = lines.getOrNull(i + 1)?.first ?: (track.durationSec * 1000L)
            val tags = wordTag.findAll(body).toList()
            val words = tags.mapIndexed { w, tag ->
                val end = tags.getOrNull(w + 1)?.let(::ms) ?: next
                val text = body.substring(tag.range.last + 1, tags.getOrNull(w + 1)?.range?.first ?: body.length)
                "(${ms(tag)},${end - ms(tag)},0)$text"
            }
            "[$start,${next - start}]" + words.joinToString("")
        }.joinToString("\n")
    }

    val netease = Host { request ->
        when (request.path) {
            "/api/search/get" -> {
                // Loose like the real search: every word of the title appears in the query.
                val terms = request.query["s"].orEmpty().lowercase().split(" ").toSet()
                val hits = catalog.songs.filter { t -> t.title.lowercase().split(" ").all { it in terms } }
                Response.json(
                    buildJsonObject {
                        put("code", 200)
                        putJsonObject("result") {
                            put("songCount", hits.size)
                            putJsonArray("songs") {
                                hits.forEach { t ->
                                    addJsonObject {
                                        put("id", neteaseId(t))
                                        put("name", t.title)
                                        putJsonArray("artists") { t.artists.forEach { a -> addJsonObject { put("name", catalog.artist(a)?.name) } } }
                                        putJsonObject("album") { put("name", t.album?.let { catalog.album(it)?.title }) }
                                        put("duration", t.durationSec * 1000L)
                                    }
                                }
                            }
                        }
                    },
                )
            }
            "/api/song/lyric/v1" -> {
                val track = catalog.songs.firstOrNull { neteaseId(it).toString() == request.query["id"] }
                    ?: return@Host Response.json(buildJsonObject { put("code", 404) })
                val lrc = lineLrc(track) ?: return@Host Response.json(buildJsonObject { put("code", 200); put("nolyric", true) })
                Response.json(
                    buildJsonObject {
                        put("code", 200)
                        putJsonObject("lrc") { put("version", 1); put("lyric", lrc) }
                        yrc(track)?.let { y -> putJsonObject("yrc") { put("version", 1); put("lyric", y) } }
                    },
                )
            }
            else -> null
        }
    }

    /** The catalog lines as (start, end, text): each is sung until the next starts, the last until the song ends. */
    private fun cues(track: Track): List<Triple<Long, Long, String>>? {
        val lines = catalog.lyrics[track.videoId]?.lines()?.mapNotNull { line ->
            lineTag.find(line)?.let { ms(it) to line.substring(it.range.last + 1).replace(wordTag, "").trim() }
        } ?: return null
        return lines.mapIndexed { i, (start, text) -> Triple(start, lines.getOrNull(i + 1)?.first ?: (track.durationSec * 1000L), text) }
    }

    /** The watch page's lyrics tab for [videoId], present when the song has lyrics. */
    fun youtubeMusicTab(videoId: String): Map<String, Any?>? {
        if (catalog.lyrics[videoId] == null) return null
        val config = mapOf("browseEndpointContextMusicConfig" to mapOf("pageType" to "MUSIC_PAGE_TYPE_TRACK_LYRICS"))
        val endpoint = mapOf("browseEndpoint" to mapOf("browseId" to "MPLYt_$videoId", "browseEndpointContextSupportedConfigs" to config))
        return mapOf("tabRenderer" to mapOf("title" to "Lyrics", "endpoint" to endpoint))
    }

    /** The lyrics tab's browse answer: the timed lyrics model, one cue range per line. */
    fun youtubeMusicLyrics(browseId: String): Map<String, Any?>? {
        val cues = catalog.song(browseId.removePrefix("MPLYt_"))?.let(::cues) ?: return null
        val data = cues.mapIndexed { i, (start, end, text) ->
            mapOf(
                "lyricLine" to text,
                "cueRange" to mapOf("startTimeMilliseconds" to "$start", "endTimeMilliseconds" to "$end", "metadata" to mapOf("id" to "${i + 1}")),
            )
        }
        val model = mapOf("timedLyricsModel" to mapOf("lyricsData" to mapOf("timedLyricsData" to data)))
        return mapOf("contents" to mapOf("elementRenderer" to mapOf("newElement" to mapOf("type" to mapOf("componentType" to mapOf("model" to model))))))
    }
}
