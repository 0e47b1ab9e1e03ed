/*
 * Stand-in for YouTube Music's innertube API (https://music.youtube.com/youtubei/v1/...: browse,
 * search, suggestions, next, player, account, playlist edits, likes, subscriptions, feedback and
 * the account switcher) and for the history pings (https://s.youtube.com/api/stats/...). Answers
 * are computed from the catalog with InnertubeRenderers. A request carrying a cookie is the
 * signed-in account; its library, likes, playlists and history follow the edits made here.
 */
package stubs.server

import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.server.InnertubeRenderers as Yt

object InnertubeStandIn : Host {
    /** Rows per page of a long list, small so that the catalog's lists need continuations. */
    private const val PAGE = 4
    private val c get() = Catalog.instance

    private class Refusal(val status: Int, message: String) : Exception(message)

    private fun refuse(status: Int, message: String): Nothing = throw Refusal(status, message)

    /** An entry of a playlist: the video and its id within the playlist. */
    private data class Entry(val videoId: String, val setVideoId: String?)

    private class Owned(var title: String, val entries: MutableList<Entry>)

    private var lastId = 0

    private fun newId(prefix: String) = prefix + (++lastId).toString().padStart(8, '0')

    private fun entry(videoId: String) = Entry(videoId, newId("SV"))

    // The signed-in account's library, as edits leave it; newest first.
    private val liked by lazy { c.account.library.liked.toMutableList() }
    private val disliked = mutableSetOf<String>()
    private val added = mutableListOf<String>()
    private val history by lazy { c.account.library.history.toMutableList() }
    private val subscriptions by lazy { c.account.library.subscriptions.toMutableSet() }
    private val saved by lazy { c.account.library.savedPlaylists.toMutableList() }
    private val owned by lazy {
        c.account.library.playlists.associateTo(LinkedHashMap()) { it.id to Owned(it.title, it.songs.map(::entry).toMutableList()) }
    }

    private fun librarySongs() = (added + liked).distinct()

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    /** Opaque, URL-safe continuation tokens that say what comes next. */
    private fun token(vararg parts: Any) = Base64.getUrlEncoder().withoutPadding().encodeToString(parts.joinToString("|").toByteArray())

    override fun handle(request: Request): Response? = synchronized(this) {
        // Any non-empty cookie header counts as a signed-in request here and selects the one
        // catalog account. The real service does not take an arbitrary cookie as a session.
        val signedIn = !request.headers["cookie"].isNullOrEmpty()
        try {
            when {
                request.host == "s.youtube.com" -> stats(request, signedIn)
                request.path == "/getAccountSwitcherEndpoint" ->
                    Response.text(")]}'" + Yt.json(obj("data" to accounts(signedIn))), type = "application/json")
                request.path.startsWith("/youtubei/v1/") ->
                    Response.json(Yt.json(answer(request.path.removePrefix("/youtubei/v1/"), request, signedIn)))
                else -> null
            }
        } catch (refusal: Refusal) {
            Response.json(Yt.json(obj("error" to obj("code" to refusal.status, "message" to refusal.message))), refusal.status)
        }
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = Yt.obj(*pairs)

    private fun need(signedIn: Boolean) {
        if (!signedIn) refuse(401, "The request is missing valid authentication credentials.")
    }

    private fun answer(endpoint: String, request: Request, signedIn: Boolean): Any {
        val body = request.json()
        val continuation = request.query["continuation"]
        if (endpoint != "browse" && endpoint != "search" && endpoint != "player" && endpoint != "next" &&
            endpoint != "music/get_search_suggestions"
        ) {
            need(signedIn)
        }
        return when (endpoint) {
            "browse" -> if (continuation != null) more(continuation, signedIn) else browse(body.str("browseId").orEmpty(), body.str("params"), signedIn)
            "search" -> if (continuation != null) more(continuation, signedIn) else search(body.str("query").orEmpty(), body.str("params"))
            "music/get_search_suggestions" -> suggestions(body.str("input").orEmpty())
            "next" -> next(body.str("videoId").orEmpty(), signedIn)
            "player" -> c.song(body.str("videoId").orEmpty()).let { Yt.player(it, plain = it?.ciphered != true, tracking = signedIn) }
            "account/account_menu" -> accountMenu()
            "account/accounts_list" -> accounts(signedIn)
            "playlist/create" -> {
                val id = newId("PLstandin")
                val ids = body["videoIds"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
                owned[id] = Owned(body.str("title").orEmpty(), ids.map(::entry).toMutableList())
                obj("playlistId" to id)
            }
            "playlist/delete" -> owned.remove(body.str("playlistId"))?.let { obj("status" to "STATUS_SUCCEEDED") }
                ?: refuse(404, "Requested entity was not found.")
            "browse/edit_playlist" -> editPlaylist(body)
            "like/like", "like/dislike", "like/removelike" -> rate(endpoint.substringAfter("/"), body["target"]!!.jsonObject)
            "subscription/subscribe", "subscription/unsubscribe" -> {
                val ids = body["channelIds"]!!.jsonArray.map { it.jsonPrimitive.content }
                if (endpoint.endsWith("/subscribe")) subscriptions += ids else subscriptions -= ids.toSet()
                obj("actions" to emptyList<Any>())
            }
            "feedback" -> {
                body["feedbackTokens"]!!.jsonArray.map { it.jsonPrimitive.content }.forEach { token ->
                    val id = token.substringAfter("lib_add_").substringAfter("lib_remove_")
                    added.remove(id)
                    if (token.startsWith("lib_add_")) added.add(0, id)
                }
                obj("feedbackResponses" to listOf(obj("isProcessed" to true)))
            }
            else -> refuse(404, "Not found")
        }
    }

    private fun rate(kind: String, target: JsonObject): Any {
        target.str("videoId")?.let { id ->
            liked.remove(id)
            disliked.remove(id)
            if (kind == "like") liked.add(0, id)
            if (kind == "dislike") disliked += id
        }
        target.str("playlistId")?.let { id ->
            saved.remove(id)
            if (kind == "like") saved.add(0, id)
        }
        return obj("actions" to emptyList<Any>())
    }

    private fun editPlaylist(body: JsonObject): Any {
        val playlist = owned[body.str("playlistId")] ?: refuse(403, "The caller does not have permission")
        val results = body["actions"]!!.jsonArray.map { it.jsonObject }.mapNotNull { action ->
            when (action.str("action")) {
                "ACTION_ADD_VIDEO" -> entry(action.str("addedVideoId")!!).let {
                    playlist.entries += it
                    obj("playlistEditVideoAddedResultData" to obj("videoId" to it.videoId, "setVideoId" to it.setVideoId))
                }
                "ACTION_REMOVE_VIDEO" -> {
                    playlist.entries.removeAll { it.setVideoId == action.str("setVideoId") }
                    null
                }
                "ACTION_SET_PLAYLIST_NAME" -> {
                    playlist.title = action.str("playlistName").orEmpty()
                    null
                }
                else -> null
            }
        }
        return obj("status" to "STATUS_SUCCEEDED", "playlistEditResults" to results)
    }

    private fun stats(request: Request, signedIn: Boolean): Response {
        val id = request.query["docid"]
        if (signedIn && id != null && request.path == "/api/stats/playback") {
            history.remove(id)
            history.add(0, id)
        }
        return Response(204, ByteArray(0))
    }

    // ---- browse ----

    private fun browse(id: String, params: String?, signedIn: Boolean): Any = when {
        id == "FEmusic_home" -> home(0, signedIn)
        id == "FEmusic_moods_and_genres" -> Yt.singleColumn(
            c.moods.map { section ->
                Yt.grid(
                    section.title,
                    section.items.mapIndexed { i, mood ->
                        obj(
                            "musicNavigationButtonRenderer" to obj(
                                "buttonText" to Yt.text(mood.title),
                                "solid" to obj("leftStripeColor" to 0xff4a90e2 + i * 0x1030),
                                "clickCommand" to obj("browseEndpoint" to obj("browseId" to "FEmusic_moods_and_genres_category", "params" to mood.params)),
                            ),
                        )
                    },
                )
            },
        )
        id == "FEmusic_moods_and_genres_category" -> {
            val mood = c.moods.flatMap { it.items }.firstOrNull { it.params == params } ?: refuse(404, "Requested entity was not found.")
            Yt.singleColumn(listOf(Yt.carousel("${mood.title} songs", mood.songs.mapNotNull(c::song).map { Yt.songRow(it) })))
        }
        id == "FEmusic_new_releases" -> Yt.singleColumn(
            listOf(
                Yt.grid("New albums", c.albums.sortedByDescending { it.year }.map(Yt::albumCard)),
                Yt.carousel("New music videos", c.songs.filter { it.video }.map(Yt::songCard)),
            ),
        )
        id == "FEmusic_history" -> {
            need(signedIn)
            Yt.singleColumn(listOf(Yt.shelf("Recently played", history.mapNotNull(c::song).map { Yt.songRow(it) })))
        }
        id == "FEmusic_liked_playlists" -> {
            need(signedIn)
            val catalogLists = saved.mapNotNull { s -> c.playlists.firstOrNull { it.id == s } }
            Yt.singleColumn(
                listOf(
                    Yt.grid(
                        "Playlists",
                        listOf(Yt.card("New playlist", emptyList(), emptyList(), null), Yt.playlistCard("LM", "Liked Music", "Auto playlist")) +
                            owned.map { (id, p) -> Yt.playlistCard(id, p.title, "${c.account.name} • ${p.entries.size} songs") } +
                            catalogLists.map { Yt.playlistCard(it.id, it.title, "${it.owner} • ${it.songs.size} songs") },
                    ),
                ),
            )
        }
        id == "FEmusic_liked_albums" -> {
            need(signedIn)
            Yt.singleColumn(listOf(Yt.grid("Albums", saved.mapNotNull(c::album).map(Yt::albumCard))))
        }
        id == "FEmusic_library_corpus_track_artists" -> {
            need(signedIn)
            val songs = librarySongs().mapNotNull(c::song)
            val artists = songs.flatMap { it.artists }.distinct().mapNotNull(c::artist)
            Yt.singleColumn(listOf(Yt.shelf("Artists", artists.map { a -> Yt.artistRow(a, "${songs.count { a.id in it.artists }} songs") })))
        }
        id == "FEmusic_liked_videos" -> {
            need(signedIn)
            val songs = librarySongs().mapNotNull(c::song)
            val next = if (songs.size > PAGE) token("list", id, PAGE) else null
            Yt.singleColumn(listOf(Yt.shelf("Songs", songs.take(PAGE).map { Yt.songRow(it) }, next)))
        }
        id.startsWith("MPREb_") -> albumPage(c.album(id) ?: refuse(404, "Requested entity was not found."), signedIn)
        id.startsWith("UC") -> artistPage(c.artist(id) ?: refuse(404, "Requested entity was not found."), signedIn)
        id.startsWith("VL") -> playlistPage(id.removePrefix("VL"), signedIn)
        id.startsWith("MPLYt_") -> LyricsStandIn.youtubeMusicLyrics(id) ?: refuse(404, "Requested entity was not found.")
        else -> refuse(404, "Requested entity was not found.")
    }

    private fun home(from: Int, signedIn: Boolean): Any {
        val songs = c.songs.filter { !it.video }
        val sections = listOfNotNull(
            Yt.carousel("Quick picks", songs.sortedBy { it.videoId in history }.take(8).map { Yt.songRow(it) }),
            if (signedIn && history.isNotEmpty()) Yt.carousel("Listen again", history.mapNotNull(c::song).map(Yt::songCard)) else null,
            Yt.carousel("Albums for you", c.albums.map(Yt::albumCard)),
            Yt.carousel("Featured playlists", c.playlists.map { Yt.playlistCard(it.id, it.title, it.owner) }),
            Yt.carousel("Music videos", c.songs.filter { it.video }.map(Yt::songCard)),
            Yt.carousel("Artists you might like", c.artists.map(Yt::artistCard)),
        )
        // The first answer holds three shelves; the rest follow on scroll.
        if (from == 0) return Yt.singleColumn(sections.take(3), token("home", 3))
        return Yt.continuation("sectionListContinuation", sections.drop(from), null)
    }

    private fun albumPage(album: Album, signedIn: Boolean): Any {
        val artist = c.artist(album.artist)
        val tracks = c.songs.filter { it.album == album.id }
        val header = Yt.header(
            album.title, artist?.name.orEmpty(), listOf(listOf(Yt.run("Album")), listOf(Yt.run(album.year))), Yt.square(album.id),
            tracks.size, album.playlistId, signedIn && album.playlistId in saved,
            "${album.title} is an album by ${artist?.name}, released in ${album.year}.",
        )
        val others = c.albums.filter { it.artist == album.artist && it.id != album.id }
        return Yt.twoColumn(
            header,
            listOfNotNull(
                obj("musicShelfRenderer" to obj("contents" to tracks.map { Yt.songRow(it, thumbnail = false) })),
                if (others.isEmpty()) null else Yt.carousel("More by ${artist?.name}", others.map(Yt::albumCard)),
            ),
        )
    }

    private fun artistPage(artist: Artist, signedIn: Boolean): Any {
        val tracks = c.songs.filter { artist.id in it.artists }
        val songs = tracks.filter { !it.video }
        val header = obj(
            "musicImmersiveHeaderRenderer" to obj(
                "title" to Yt.text(artist.name),
                "description" to Yt.text("${artist.name} write and record their songs together."),
                "thumbnail" to Yt.thumbnail(Yt.square(artist.id)),
                "subscriptionButton" to obj(
                    "subscribeButtonRenderer" to obj(
                        "channelId" to artist.id,
                        "subscribed" to (signedIn && artist.id in subscriptions),
                        "subscriberCountText" to Yt.text(artist.subscribers),
                    ),
                ),
                "monthlyListenerCount" to Yt.text("${artist.subscribers} monthly audience"),
            ),
        )
        // Three songs show on the page; the shelf's title links to all of them when there are more.
        val all = if (songs.size > 3) Yt.browse("VLMPLA${artist.id}", Yt.PLAYLIST) else null
        return Yt.singleColumn(
            listOfNotNull(
                Yt.shelf("Top songs", songs.take(3).map { Yt.songRow(it) }, titleEndpoint = all),
                Yt.carousel("Albums", c.albums.filter { it.artist == artist.id }.map(Yt::albumCard)),
                Yt.carousel("Videos", tracks.filter { it.video }.map(Yt::songCard)),
                Yt.carousel("Fans might also like", c.artists.filter { it != artist }.map(Yt::artistCard)),
            ),
            header = header,
        )
    }

    /** A playlist as shown: title, owner, its entries and whether the signed-in user owns it. */
    private class View(val title: String, val owner: String, val entries: List<Entry>, val ownedByUser: Boolean)

    private fun playlist(id: String, signedIn: Boolean): View {
        fun fixed(title: String, owner: String, songs: List<String>) =
            View(title, owner, songs.mapIndexed { i, videoId -> Entry(videoId, "SV$id$i") }, false)
        owned[id]?.let {
            need(signedIn)
            return View(it.title, c.account.name, it.entries, true)
        }
        if (id == "LM") {
            need(signedIn)
            return fixed("Liked Music", c.account.name, liked)
        }
        c.playlists.firstOrNull { it.id == id }?.let { return fixed(it.title, it.owner, it.songs) }
        c.album(id)?.let { album -> return fixed(album.title, c.artist(album.artist)?.name.orEmpty(), c.songs.filter { it.album == album.id }.map { it.videoId }) }
        c.artist(id.removePrefix("MPLA"))?.let { artist ->
            return fixed("${artist.name} songs", artist.name, c.songs.filter { artist.id in it.artists && !it.video }.map { it.videoId })
        }
        refuse(404, "Requested entity was not found.")
    }

    private fun entryRows(view: View, from: Int) =
        view.entries.drop(from).take(PAGE).mapNotNull { e -> c.song(e.videoId)?.let { Yt.songRow(it, e.setVideoId) } }

    private fun playlistPage(id: String, signedIn: Boolean): Any {
        val view = playlist(id, signedIn)
        val first = view.entries.firstOrNull()?.let { c.song(it.videoId) }
        val header = Yt.header(
            view.title, view.owner, listOf(listOf(Yt.run("Playlist")), listOf(Yt.run("2025"))),
            first?.let(Yt::art) ?: Yt.square(id), view.entries.size,
            id.takeIf { !view.ownedByUser && it != "LM" }, signedIn && id in saved, null,
        )
        val next = if (view.entries.size > PAGE) token("list", "VL$id", PAGE) else null
        val tracks = obj("musicPlaylistShelfRenderer" to obj("playlistId" to id, "contents" to entryRows(view, 0), "continuations" to Yt.continuations(next)))
        return Yt.twoColumn(
            if (view.ownedByUser) obj("musicEditablePlaylistDetailHeaderRenderer" to obj("header" to header)) else header,
            listOf(tracks),
            // Suggestions to add follow an owned playlist's tracks.
            if (view.ownedByUser) token("suggest", id) else null,
        )
    }

    // ---- continuations ----

    private fun more(token: String, signedIn: Boolean): Any {
        val parts = String(Base64.getUrlDecoder().decode(token)).split("|")
        return when (parts[0]) {
            "home" -> home(parts[1].toInt(), signedIn)
            "list" -> {
                val from = parts[2].toInt()
                val (kind, view) = if (parts[1] == "FEmusic_liked_videos") {
                    "musicShelfContinuation" to View("", "", librarySongs().map { Entry(it, null) }, false)
                } else {
                    "musicPlaylistShelfContinuation" to playlist(parts[1].removePrefix("VL"), signedIn)
                }
                val next = if (view.entries.size > from + PAGE) token("list", parts[1], from + PAGE) else null
                Yt.continuation(kind, entryRows(view, from), next)
            }
            "suggest" -> {
                val inList = playlist(parts[1], signedIn).entries.map { it.videoId }.toSet()
                val artists = inList.mapNotNull(c::song).flatMap { it.artists }.toSet()
                val picks = c.songs.filter { !it.video && it.videoId !in inList }.sortedBy { it.artists.none(artists::contains) }.take(PAGE)
                Yt.continuation("sectionListContinuation", listOf(Yt.shelf("Suggestions", picks.map { Yt.songRow(it) })), null)
            }
            "search" -> searchRows(parts[3], parts[1].toInt(), parts[2].toInt())
            else -> refuse(400, "Invalid continuation")
        }
    }

    // ---- search ----

    private fun matches(query: String, vararg fields: String?): Boolean {
        val words = query.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val haystack = fields.filterNotNull().joinToString(" ").lowercase()
        return words.isNotEmpty() && words.all { it in haystack }
    }

    /** Rows of one kind: the filter's protobuf names it in its sixth byte (songs 0x08, videos 0x10, ...). */
    private fun rowsOf(kind: Int, query: String): List<Any> = when (kind) {
        0x08, 0x10 -> c.songs.filter { it.video == (kind == 0x10) }
            .filter { matches(query, it.title, c.artistNames(it), it.album?.let(c::album)?.title) }
            .map { Yt.songRow(it, search = true) }
        0x18 -> c.albums.filter { matches(query, it.title, c.artist(it.artist)?.name) }.map(Yt::albumRow)
        0x20 -> c.artists.filter { matches(query, it.name) }.map { Yt.artistRow(it, "${it.subscribers} subscribers") }
        0x28 -> c.playlists.filter { matches(query, it.title, it.owner) }.map(Yt::playlistRow)
        else -> emptyList()
    }

    /** The app always searches with a filter; its results come as one shelf, paged. */
    private fun search(query: String, params: String?): Any {
        // A search without a filter in its params is refused with 400 here. The real search
        // endpoint answers an unfiltered query with its general results.
        val kind = Base64.getDecoder().decode(params.orEmpty()).getOrNull(5)?.toInt() ?: refuse(400, "Request contains an invalid argument.")
        val rows = rowsOf(kind, query)
        val next = if (rows.size > PAGE) token("search", kind, PAGE, query) else null
        return obj(
            "contents" to obj(
                "tabbedSearchResultsRenderer" to obj(
                    "tabs" to listOf(obj("tabRenderer" to obj("content" to Yt.sectionList(listOf(Yt.shelf("Results", rows.take(PAGE), next)))))),
                ),
            ),
        )
    }

    private fun searchRows(query: String, kind: Int, from: Int): Any {
        val rows = rowsOf(kind, query)
        val next = if (rows.size > from + PAGE) token("search", kind, from + PAGE, query) else null
        return Yt.continuation("musicShelfContinuation", rows.drop(from).take(PAGE), next)
    }

    private fun suggestions(input: String): Any {
        val typed = input.lowercase()
        val names = (c.songs.map { it.title } + c.artists.map { it.name } + c.albums.map { it.title }).map { it.lowercase() }.distinct()
        val found = names.filter { name -> typed.isNotBlank() && (name.startsWith(typed) || name.split(" ").any { it.startsWith(typed) }) }.take(7)
        return obj(
            "contents" to listOf(
                obj(
                    "searchSuggestionsSectionRenderer" to obj(
                        "contents" to found.map { name ->
                            obj(
                                "searchSuggestionRenderer" to obj(
                                    "suggestion" to Yt.runs(listOf(obj("text" to name))),
                                    "navigationEndpoint" to obj("searchEndpoint" to obj("query" to name)),
                                ),
                            )
                        },
                    ),
                ),
            ),
        )
    }

    // ---- watch queue ----

    private fun next(videoId: String, signedIn: Boolean): Any {
        val seed = c.song(videoId) ?: refuse(404, "Requested entity was not found.")
        val playlistId = "RDAMVM$videoId"
        // The radio: the seed, then songs sharing its artists, then the rest of the catalog.
        val radio = c.songs.filter { !it.video && it != seed && it.videoId != seed.audioVersion }
            .sortedBy { it.artists.none(seed.artists::contains) }.take(9)
        fun item(track: Track) = Yt.queueItem(
            track, playlistId,
            if (!signedIn) null else (track.videoId in librarySongs()) to when (track.videoId) {
                in liked -> "LIKE"
                in disliked -> "DISLIKE"
                else -> "INDIFFERENT"
            },
        )
        val audio = seed.audioVersion?.let(c::song)
        val first = if (audio == null) item(seed) else obj(
            "playlistPanelVideoWrapperRenderer" to obj(
                "primaryRenderer" to item(seed),
                "counterpart" to listOf(obj("counterpartRenderer" to item(audio), "segmentMap" to obj("segment" to emptyList<Any>()))),
            ),
        )
        val panel = obj("playlistPanelRenderer" to obj("title" to "Radio", "playlistId" to playlistId, "contents" to listOf(first) + radio.map(::item)))
        return obj(
            "contents" to obj(
                "singleColumnMusicWatchNextResultsRenderer" to obj(
                    "tabbedRenderer" to obj(
                        "watchNextTabbedResultsRenderer" to obj(
                            "tabs" to listOf(obj("tabRenderer" to obj("title" to "Up next", "content" to obj("musicQueueRenderer" to obj("content" to panel))))) +
                                listOfNotNull(LyricsStandIn.youtubeMusicTab(videoId)),
                        ),
                    ),
                ),
            ),
        )
    }

    // ---- account ----

    private fun accountMenu(): Any {
        val account = c.account
        val header = obj(
            "activeAccountHeaderRenderer" to obj(
                "accountName" to Yt.text(account.name),
                "email" to Yt.text(account.email),
                "channelHandle" to Yt.text(account.handle),
                "accountPhoto" to obj("thumbnails" to Yt.square(account.channelId)),
            ),
        )
        return obj("actions" to listOf(obj("openPopupAction" to obj("popup" to obj("multiPageMenuRenderer" to obj("header" to header))))))
    }

    /** The channels of the account; a brand channel is selected by its page id. */
    private fun accounts(signedIn: Boolean): Any {
        need(signedIn)
        val items = c.account.channels.mapIndexed { i, channel ->
            obj(
                "accountItem" to obj(
                    "accountName" to obj("simpleText" to channel.name),
                    "accountPhoto" to obj("thumbnails" to Yt.square(channel.channelId)),
                    "isSelected" to (i == 0),
                    "channelHandle" to obj("simpleText" to channel.handle),
                    "serviceEndpoint" to obj(
                        "selectActiveIdentityEndpoint" to obj(
                            "supportedTokens" to listOfNotNull(
                                obj("accountStateToken" to obj("hasChannel" to true)),
                                if (i == 0) null else obj("pageIdToken" to obj("pageId" to channel.channelId)),
                            ),
                        ),
                    ),
                ),
            )
        }
        val sections = listOf(obj("accountSectionListRenderer" to obj("contents" to listOf(obj("accountItemSectionRenderer" to obj("contents" to items))))))
        return obj("actions" to listOf(obj("getMultiPageMenuAction" to obj("menu" to obj("multiPageMenuRenderer" to obj("sections" to sections))))))
    }
}
