/*
 * Stand-in for the shapes of YouTube Music's innertube answers: builds the renderers the web
 * client receives (runs, thumbnails with sizes, musicResponsiveListItemRenderer rows,
 * musicTwoRowItemRenderer cards, carousels, shelves, grids, continuations, queue items and the
 * player's streaming data) from the catalog. Addresses in them point at the stand-in server.
 */
package stubs.server

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object InnertubeRenderers {
    const val ALBUM = "MUSIC_PAGE_TYPE_ALBUM"
    const val ARTIST = "MUSIC_PAGE_TYPE_ARTIST"
    const val PLAYLIST = "MUSIC_PAGE_TYPE_PLAYLIST"
    const val MEDIA_HOST = "rr1---sn-standin.googlevideo.com"
    private val c get() = Catalog.instance

    /** JSON from plain values: maps (null entries left out), lists, strings, numbers, booleans. */
    fun json(value: Any?): JsonElement = when (value) {
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { it.key.toString() to json(it.value) })
        is List<*> -> JsonArray(value.map(::json))
        else -> JsonNull
    }

    fun obj(vararg pairs: Pair<String, Any?>) = mapOf(*pairs)

    fun run(text: String, endpoint: Any? = null) = obj("text" to text, "navigationEndpoint" to endpoint)

    val DOT = run(" • ")

    fun text(text: String) = obj("runs" to listOf(run(text)))

    fun runs(list: List<Any>) = obj("runs" to list)

    fun browse(id: String, pageType: String?) = obj(
        "browseEndpoint" to obj(
            "browseId" to id,
            "browseEndpointContextSupportedConfigs" to obj("browseEndpointContextMusicConfig" to obj("pageType" to pageType)),
        ),
    )

    fun watch(track: Track, playlistId: String? = null) = obj(
        "watchEndpoint" to obj(
            "videoId" to track.videoId,
            "playlistId" to playlistId,
            "watchEndpointMusicSupportedConfigs" to obj(
                "watchEndpointMusicConfig" to obj("musicVideoType" to if (track.video) "MUSIC_VIDEO_TYPE_OMV" else "MUSIC_VIDEO_TYPE_ATV"),
            ),
        ),
    )

    fun continuations(token: String?) = token?.let { listOf(obj("nextContinuationData" to obj("continuation" to it))) }

    /** Square art from the image host, in two sizes. */
    fun square(key: String) = listOf(120, 544).map { px ->
        obj("url" to StandInServer.url("lh3.googleusercontent.com", "$key=w$px-h$px-l90-rj"), "width" to px, "height" to px)
    }

    /** A song shows its album's art; a video its own wide frame. */
    fun art(track: Track) = track.album?.let(::square) ?: listOf(320 to 180, 1280 to 720).map { (w, h) ->
        obj("url" to StandInServer.url("i.ytimg.com", "vi/${track.videoId}/${if (w == 320) "mqdefault" else "maxresdefault"}.jpg"), "width" to w, "height" to h)
    }

    fun thumbnail(list: List<Any>) = obj("musicThumbnailRenderer" to obj("thumbnail" to obj("thumbnails" to list)))

    fun duration(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)

    fun artistRuns(track: Track): List<Any> = track.artists.mapNotNull(c::artist).flatMapIndexed { i, artist ->
        listOfNotNull(if (i > 0) run(", ") else null, run(artist.name, browse(artist.id, ARTIST)))
    }

    fun albumRun(album: Album) = run(album.title, browse(album.id, ALBUM))

    private fun flex(runs: List<Any>) = obj("musicResponsiveListItemFlexColumnRenderer" to obj("text" to runs(runs)))

    /** Joins groups of runs with " • ". */
    fun joined(groups: List<List<Any>>): List<Any> = groups.filter { it.isNotEmpty() }.flatMapIndexed { i, g -> if (i > 0) listOf(DOT) + g else g }

    /**
     * A song or video row. Search rows name the duration in the subtitle (a video its views in
     * place of an album), list rows in the fixed column.
     */
    fun songRow(track: Track, setVideoId: String? = null, search: Boolean = false, thumbnail: Boolean = true): Map<String, Any?> {
        val album = track.album?.let(c::album)
        // Views are the duration in seconds times 731, not a counted figure as on YouTube Music.
        val subtitle = joined(
            listOf(
                artistRuns(track),
                album?.let { listOf(albumRun(it)) } ?: if (search) listOf(run("${track.durationSec * 731} views")) else emptyList(),
                if (search) listOf(run(duration(track.durationSec))) else emptyList(),
            ),
        )
        return obj(
            "musicResponsiveListItemRenderer" to obj(
                "thumbnail" to if (thumbnail) thumbnail(art(track)) else null,
                "flexColumns" to listOf(flex(listOf(run(track.title, watch(track)))), flex(subtitle)),
                "fixedColumns" to if (search) null else listOf(obj("musicResponsiveListItemFixedColumnRenderer" to obj("text" to text(duration(track.durationSec))))),
                "badges" to if (track.explicit) listOf(obj("musicInlineBadgeRenderer" to obj("icon" to obj("iconType" to "MUSIC_EXPLICIT_BADGE")))) else null,
                "playlistItemData" to obj("videoId" to track.videoId, "playlistSetVideoId" to setVideoId),
            ),
        )
    }

    /** A row that opens a page (album, artist or playlist in search results, artists in the library). */
    fun pageRow(title: String, subtitle: List<List<Any>>, art: List<Any>, endpoint: Any) = obj(
        "musicResponsiveListItemRenderer" to obj(
            "thumbnail" to thumbnail(art),
            "flexColumns" to listOf(flex(listOf(run(title))), flex(joined(subtitle))),
            "navigationEndpoint" to endpoint,
        ),
    )

    fun albumRow(album: Album) = pageRow(
        album.title,
        listOf(listOf(run("Album")), listOfNotNull(c.artist(album.artist)?.let { run(it.name, browse(it.id, ARTIST)) }), listOf(run(album.year))),
        square(album.id), browse(album.id, ALBUM),
    )

    fun artistRow(artist: Artist, detail: String) =
        pageRow(artist.name, listOf(listOf(run("Artist")), listOf(run(detail))), square(artist.id), browse(artist.id, ARTIST))

    fun playlistRow(playlist: Playlist) = pageRow(
        playlist.title,
        listOf(listOf(run("Playlist")), listOf(run(playlist.owner)), listOf(run("${playlist.songs.size} songs"))),
        square(playlist.id), browse("VL${playlist.id}", PLAYLIST),
    )

    fun card(title: String, subtitle: List<Any>, art: List<Any>, endpoint: Any?) = obj(
        "musicTwoRowItemRenderer" to obj(
            "thumbnailRenderer" to thumbnail(art),
            "title" to runs(listOf(run(title, endpoint))),
            "subtitle" to runs(subtitle),
            "navigationEndpoint" to endpoint,
        ),
    )

    fun albumCard(album: Album) = card(
        album.title, joined(listOf(listOf(run("Album")), listOfNotNull(c.artist(album.artist)?.let { run(it.name, browse(it.id, ARTIST)) }), listOf(run(album.year)))),
        square(album.id), browse(album.id, ALBUM),
    )

    fun songCard(track: Track) = card(track.title, artistRuns(track), art(track), watch(track))

    fun artistCard(artist: Artist) = card(artist.name, listOf(run("${artist.subscribers} subscribers")), square(artist.id), browse(artist.id, ARTIST))

    fun playlistCard(id: String, title: String, subtitle: String) = card(title, listOf(run(subtitle)), square(id), browse("VL$id", PLAYLIST))

    fun carousel(title: String, items: List<Any>) = obj(
        "musicCarouselShelfRenderer" to obj(
            "header" to obj("musicCarouselShelfBasicHeaderRenderer" to obj("title" to text(title))),
            "contents" to items,
        ),
    )

    fun shelf(title: String, rows: List<Any>, continuation: String? = null, titleEndpoint: Any? = null) = obj(
        "musicShelfRenderer" to obj(
            "title" to runs(listOf(run(title, titleEndpoint))),
            "contents" to rows,
            "continuations" to continuations(continuation),
        ),
    )

    fun grid(title: String, items: List<Any>) = obj(
        "gridRenderer" to obj("header" to obj("gridHeaderRenderer" to obj("title" to text(title))), "items" to items),
    )

    fun sectionList(contents: List<Any>, continuation: String? = null) =
        obj("sectionListRenderer" to obj("contents" to contents, "continuations" to continuations(continuation)))

    /** A page of the single-column layout (Home, Explore, library feeds, artists). */
    fun singleColumn(contents: List<Any>, continuation: String? = null, header: Any? = null) = obj(
        "header" to header,
        "contents" to obj("singleColumnBrowseResultsRenderer" to obj("tabs" to listOf(obj("tabRenderer" to obj("content" to sectionList(contents, continuation)))))),
    )

    /** An album or playlist page: its header beside the track list and what follows it. */
    fun twoColumn(header: Any, secondary: List<Any>, continuation: String? = null) = obj(
        "contents" to obj(
            "twoColumnBrowseResultsRenderer" to obj(
                "tabs" to listOf(obj("tabRenderer" to obj("content" to sectionList(listOf(header))))),
                "secondaryContents" to sectionList(secondary, continuation),
            ),
        ),
    )

    /** The answer to a continuation: [kind] is e.g. musicShelfContinuation; [field] holds the new rows. */
    fun continuation(kind: String, list: List<Any>, next: String?, field: String = "contents") =
        obj("continuationContents" to obj(kind to obj(field to list, "continuations" to continuations(next))))

    /** A page header; [saved] adds the library toggle (a like of [playlistId]). */
    fun header(title: String, strapline: String, subtitle: List<List<Any>>, art: List<Any>, count: Int, playlistId: String?, saved: Boolean, description: String?) = obj(
        "musicResponsiveHeaderRenderer" to obj(
            "title" to text(title),
            "straplineTextOne" to text(strapline),
            "subtitle" to runs(joined(subtitle)),
            "secondSubtitle" to text("$count songs"),
            "thumbnail" to thumbnail(art),
            "description" to description?.let { obj("musicDescriptionShelfRenderer" to obj("description" to text(it))) },
            "buttons" to playlistId?.let { id ->
                listOf(
                    obj(
                        "toggleButtonRenderer" to obj(
                            "isToggled" to saved,
                            "defaultIcon" to obj("iconType" to "LIBRARY_ADD"),
                            "defaultServiceEndpoint" to obj("likeEndpoint" to obj("status" to "LIKE", "target" to obj("playlistId" to id))),
                            "toggledIcon" to obj("iconType" to "LIBRARY_SAVED"),
                            "toggledServiceEndpoint" to obj("likeEndpoint" to obj("status" to "INDIFFERENT", "target" to obj("playlistId" to id))),
                        ),
                    ),
                )
            },
        ),
    )

    /**
     * A queue item. Signed in, its menu carries the library toggle (whose default action is the
     * one to send now) and the like button with the current status.
     */
    fun queueItem(track: Track, playlistId: String, menu: Pair<Boolean, String>?): Map<String, Any?> {
        val album = track.album?.let(c::album)
        val (inLibrary, likeStatus) = menu ?: (false to "INDIFFERENT")
        fun toggle(add: Boolean) = obj("feedbackEndpoint" to obj("feedbackToken" to "${if (add) "lib_add" else "lib_remove"}_${track.videoId}"))
        return obj(
            "playlistPanelVideoRenderer" to obj(
                "title" to text(track.title),
                "longBylineText" to runs(joined(listOf(artistRuns(track), album?.let { listOf(albumRun(it)) }.orEmpty(), album?.let { listOf(run(it.year)) }.orEmpty()))),
                "thumbnail" to obj("thumbnails" to art(track)),
                "lengthText" to text(duration(track.durationSec)),
                "videoId" to track.videoId,
                "navigationEndpoint" to watch(track, playlistId),
                "menu" to obj(
                    "menuRenderer" to obj(
                        "items" to menu?.let {
                            listOf(
                                obj(
                                    "toggleMenuServiceItemRenderer" to obj(
                                        "defaultText" to text(if (inLibrary) "Remove from library" else "Add to library"),
                                        "defaultIcon" to obj("iconType" to if (inLibrary) "LIBRARY_SAVED" else "LIBRARY_ADD"),
                                        "defaultServiceEndpoint" to toggle(!inLibrary),
                                        "toggledIcon" to obj("iconType" to if (inLibrary) "LIBRARY_ADD" else "LIBRARY_SAVED"),
                                        "toggledServiceEndpoint" to toggle(inLibrary),
                                    ),
                                ),
                            )
                        },
                        "topLevelButtons" to listOf(obj("likeButtonRenderer" to obj("target" to obj("videoId" to track.videoId), "likeStatus" to likeStatus))),
                    ),
                ),
            ),
        )
    }

    /** The audio (and one video) formats of a song, all served as its WAV by the media host. */
    private fun formats(track: Track, plain: Boolean): List<Any> {
        // Every itag, including the video itag 137, points at the same WAV bytes, with their
        // length given as clen and contentLength. YouTube serves each itag in its own encoding and
        // size.
        val length = Media.wav(track.videoId).size
        return listOf(
            Triple(251, "audio/webm; codecs=\"opus\"", 135_000), Triple(250, "audio/webm; codecs=\"opus\"", 70_000),
            Triple(249, "audio/webm; codecs=\"opus\"", 52_000), Triple(140, "audio/mp4; codecs=\"mp4a.40.2\"", 129_000),
            Triple(137, "video/mp4; codecs=\"avc1.640028\"", 4_000_000),
        ).map { (itag, mime, bitrate) ->
            val url = StandInServer.url(
                MEDIA_HOST,
                "videoplayback?id=${track.videoId}&itag=$itag&mime=${URLEncoder.encode(mime.substringBefore(";"), "UTF-8")}&clen=$length",
            )
            // s is only the video id reversed, not the scrambled signature YouTube sends that its
            // player script must descramble. bitrate is always the average plus 5,000, a fixed gap
            // that YouTube's measured peaks do not keep.
            obj(
                "itag" to itag,
                "url" to if (plain) url else null,
                "signatureCipher" to if (plain) null else "s=${track.videoId.reversed()}&sp=sig&url=${URLEncoder.encode(url, "UTF-8")}",
                "mimeType" to mime,
                "bitrate" to bitrate + 5_000,
                "averageBitrate" to bitrate,
                "contentLength" to "$length",
                "approxDurationMs" to "${track.durationSec * 1000}",
            )
        }
    }

    /** The player's answer for [track]: formats with plain URLs when [plain], and the history tracking when [tracking]. */
    fun player(track: Track?, plain: Boolean, tracking: Boolean): Map<String, Any?> {
        // Only an unknown video id gives an ERROR status here. Every catalog track comes back OK.
        if (track == null) return obj("playabilityStatus" to obj("status" to "ERROR", "reason" to "Video unavailable"))
        fun stats(kind: String) = StandInServer.url("s.youtube.com", "api/stats/$kind?docid=${track.videoId}&ns=yt&el=detailpage")
        return obj(
            "playabilityStatus" to obj("status" to "OK"),
            "streamingData" to obj("expiresInSeconds" to "21540", "adaptiveFormats" to formats(track, plain)),
            "videoDetails" to obj(
                "videoId" to track.videoId, "title" to track.title, "author" to c.artistNames(track),
                "lengthSeconds" to "${track.durationSec}",
            ),
            "playbackTracking" to if (!tracking) null else obj(
                "videostatsPlaybackUrl" to obj("baseUrl" to stats("playback")),
                "videostatsWatchtimeUrl" to obj("baseUrl" to stats("watchtime")),
                "atrUrl" to obj("baseUrl" to stats("atr"), "elapsedMediaTimeSeconds" to 5),
            ),
        )
    }
}
