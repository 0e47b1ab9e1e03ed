package com.music.bitchord.data.innertube

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Account
import com.music.bitchord.data.model.AccountChannel
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryState
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.RelatedCarousel
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.SongMenu
import com.music.bitchord.data.model.SubscriptionState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A null receiver, a non-object receiver or a wrong value type gives null instead of throwing.
 */
internal fun JsonElement?.childObject(key: String): JsonObject? =
    (this as? JsonObject)?.get(key) as? JsonObject

internal fun JsonElement?.childArray(key: String): JsonArray? =
    (this as? JsonObject)?.get(key) as? JsonArray

internal fun JsonElement?.childString(key: String): String? =
    ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull

/** Searches nested objects and arrays depth-first for the first string value stored under [key]. */
internal fun JsonElement.findString(key: String): String? = when (this) {
    is JsonObject -> (get(key) as? JsonPrimitive)?.contentOrNull ?: values.firstNotNullOfOrNull { it.findString(key) }
    is JsonArray -> firstNotNullOfOrNull { it.findString(key) }
    else -> null
}

/**
 * Returns an empty string when "runs" is absent. A run without text adds nothing.
 */
internal fun JsonElement?.runs(): String =
    childArray("runs")?.joinToString("") { run -> run.childString("text").orEmpty() }.orEmpty()

internal fun JsonElement?.firstRunText(): String? = childArray("runs")?.firstOrNull().childString("text")

// Takes the url of the last entry in a thumbnail list.
internal fun JsonArray?.best(): String? = this?.lastOrNull().childString("url")

internal fun JsonArray?.isNotSquare(): Boolean {
    val item = this?.lastOrNull()
    // Numeric JSON values come through as their text, so numbers parse here; a missing or
    // unparsable size counts as square.
    val width = item.childString("width")?.toDoubleOrNull() ?: return false
    val height = item.childString("height")?.toDoubleOrNull() ?: return false
    // Guards the division below; a zero or negative size counts as square.
    if (width <= 0.0 || height <= 0.0) return false

    // For example, 1280x720 gives about 1.78, outside the band, so the list is not square.
    val ratio = width / height
    // Entries with an aspect ratio within 0.85..1.15 count as square.
    return ratio !in 0.85..1.15
}

/**
 * Reads innertube answers into the app's models. It follows the renderers the web client gets
 * (musicResponsiveListItemRenderer rows, musicTwoRowItemRenderer cards, shelves, queue items,
 * continuations) and skips whatever it does not know.
 */
object InnertubeParser {
    private const val SEPARATOR = " • "
    private val DURATION = Regex("^\\d+(:\\d{2})+$")

    /** Labels that open a subtitle in mixed results; they name the kind of row, not an artist. */
    private val KIND_LABELS = setOf("Song", "Video", "Album", "Single", "EP", "Artist", "Playlist", "Episode", "Podcast")
    private val SHELVES = setOf("musicCarouselShelfRenderer", "musicShelfRenderer", "gridRenderer")
    private val ITEM_LISTS = SHELVES + setOf("gridContinuation", "musicShelfContinuation", "musicPlaylistShelfRenderer", "musicPlaylistShelfContinuation")
    private val TRACK_LISTS = setOf(
        "musicPlaylistShelfRenderer", "musicShelfRenderer", "musicPlaylistShelfContinuation",
        "musicShelfContinuation", "appendContinuationItemsAction",
    )

    /** Objects stored under any of [keys], depth-first in document order; found ones are not searched further. */
    private fun JsonElement?.collect(keys: Set<String>): List<JsonObject> = mutableListOf<JsonObject>().also { walk(keys, it) }

    private fun JsonElement?.collect(key: String) = collect(setOf(key))

    private fun JsonElement?.first(key: String) = collect(key).firstOrNull()

    private fun JsonElement?.walk(keys: Set<String>, out: MutableList<JsonObject>) {
        when (this) {
            is JsonObject -> forEach { (key, value) -> if (key in keys && value is JsonObject) out += value else value.walk(keys, out) }
            is JsonArray -> forEach { it.walk(keys, out) }
            else -> Unit
        }
    }

    private fun JsonElement?.thumbnails(): JsonArray? = when (this) {
        is JsonObject -> childArray("thumbnails") ?: values.firstNotNullOfOrNull { it.thumbnails() }
        is JsonArray -> firstNotNullOfOrNull { it.thumbnails() }
        else -> null
    }

    /** A text field in either of its forms (runs or simpleText). */
    private fun JsonElement?.text(): String = childString("simpleText") ?: runs()

    private fun JsonElement?.browseId() = first("browseEndpoint").childString("browseId")

    /** Splits a subtitle's runs at the " • " separators. */
    private fun groups(text: JsonElement?): List<List<JsonElement>> {
        val groups = mutableListOf(mutableListOf<JsonElement>())
        text.childArray("runs").orEmpty().forEach { run ->
            if (run.childString("text") == SEPARATOR) groups += mutableListOf<JsonElement>() else groups.last() += run
        }
        return groups.filter { it.isNotEmpty() }
    }

    private fun List<JsonElement>.joined() = joinToString("") { it.childString("text").orEmpty() }

    private fun column(row: JsonObject, index: Int): JsonElement? =
        row.childArray("flexColumns")?.getOrNull(index).childObject("musicResponsiveListItemFlexColumnRenderer").childObject("text")

    /** A row's video: its playlist entry, the title's watch link or the play button. */
    private fun videoIdOf(row: JsonObject): String? =
        row.childObject("playlistItemData").childString("videoId")
            ?: column(row, 0).childArray("runs")?.firstOrNull().first("watchEndpoint").childString("videoId")
            ?: row.childObject("overlay").first("watchEndpoint").childString("videoId")

    /**
     * A song row. Its artists are the runs linking to channels (the first group that is no kind
     * label when none link), its album the run linking to an album, its duration the fixed column
     * or a time-shaped run. A thumbnail that is not square is a video's.
     */
    private fun songOf(row: JsonObject, video: Boolean = false): Song? {
        val videoId = videoIdOf(row) ?: return null
        val subtitle = (1 until row.childArray("flexColumns").orEmpty().size).flatMap { groups(column(row, it)) }
        val runs = subtitle.flatten()
        val linked = runs.filter { it.browseId()?.startsWith("UC") == true }.map { it.childString("text").orEmpty() }
        val artist = linked.joinToString(", ").ifEmpty {
            subtitle.firstOrNull { it.joined() !in KIND_LABELS && !DURATION.matches(it.joined()) }?.joined().orEmpty()
        }
        val thumbnails = row.childObject("thumbnail").thumbnails()
        return Song(
            videoId = videoId,
            title = column(row, 0).text(),
            artist = artist,
            thumbnailUrl = thumbnails.best(),
            durationText = row.childArray("fixedColumns")?.firstOrNull().first("text").text().ifEmpty { null }
                ?: runs.map { it.childString("text").orEmpty() }.lastOrNull { DURATION.matches(it) },
            albumName = runs.firstOrNull { it.browseId()?.startsWith("MPRE") == true }?.childString("text"),
            isExplicit = row.childArray("badges").collect("icon").any { it.childString("iconType") == "MUSIC_EXPLICIT_BADGE" },
            isVideo = video || thumbnails.isNotSquare(),
            setVideoId = row.childObject("playlistItemData").childString("playlistSetVideoId"),
        )
    }

    private fun rowItem(row: JsonObject): ShelfItem? {
        val videoId = videoIdOf(row)
        val browseId = row.childObject("navigationEndpoint").childObject("browseEndpoint").childString("browseId")
        if (videoId == null && browseId == null) return null
        val subtitle = (1 until row.childArray("flexColumns").orEmpty().size).map { column(row, it).text() }
        return ShelfItem(
            column(row, 0).text(), subtitle.filter { it.isNotBlank() }.joinToString(SEPARATOR),
            row.childObject("thumbnail").thumbnails().best(), videoId, browseId,
        )
    }

    /** A card; one that leads nowhere (e.g. "New playlist") is dropped. */
    private fun cardItem(card: JsonObject): ShelfItem? {
        val endpoint = card.childObject("navigationEndpoint")
        val videoId = endpoint.childObject("watchEndpoint").childString("videoId")
        val browseId = endpoint.childObject("browseEndpoint").childString("browseId")
        if (videoId == null && browseId == null) return null
        return ShelfItem(
            card.childObject("title").text(), card.childObject("subtitle").text(),
            card.childObject("thumbnailRenderer").thumbnails().best(), videoId, browseId,
        )
    }

    private fun itemOf(element: JsonElement): ShelfItem? =
        element.childObject("musicTwoRowItemRenderer")?.let(::cardItem)
            ?: element.childObject("musicResponsiveListItemRenderer")?.let(::rowItem)

    private fun itemsOf(list: JsonObject) = (list.childArray("contents") ?: list.childArray("items")).orEmpty().mapNotNull(::itemOf)

    private fun shelfOf(shelf: JsonObject) = HomeShelf(
        (shelf.childObject("title") ?: shelf.childObject("header").first("title")).text(),
        itemsOf(shelf),
    )

    /** The shelves of a browse page (Home, Explore, a mood) or of its continuation; empty ones are dropped. */
    fun parseHome(json: JsonObject): List<HomeShelf> = json.collect(SHELVES).map(::shelfOf).filter { it.items.isNotEmpty() }

    /** The token of the next page, in the older (nextContinuationData) or newer (continuationCommand) form. */
    fun parseContinuation(json: JsonObject): String? =
        json.first("nextContinuationData").childString("continuation") ?: json.first("continuationCommand").childString("token")

    fun parseSearchPage(json: JsonObject, videos: Boolean): YtMusicRepository.SearchPage = YtMusicRepository.SearchPage(
        json.collect("musicResponsiveListItemRenderer").mapNotNull { searchRow(it, videos) },
        parseContinuation(json),
    )

    private fun searchRow(row: JsonObject, videos: Boolean): SearchResult? {
        songOf(row, videos)?.let { return SearchResult.Track(it) }
        val type = when (row.childObject("navigationEndpoint").first("browseEndpoint")?.findString("pageType")) {
            "MUSIC_PAGE_TYPE_ALBUM" -> BrowseType.ALBUM
            "MUSIC_PAGE_TYPE_ARTIST", "MUSIC_PAGE_TYPE_USER_CHANNEL" -> BrowseType.ARTIST
            "MUSIC_PAGE_TYPE_PLAYLIST" -> BrowseType.PLAYLIST
            else -> return null
        }
        return rowItem(row)?.let { SearchResult.Browsable(it, type) }
    }

    fun parseSearchSuggestions(json: JsonObject): List<String> = json.collect("searchSuggestionRenderer").map {
        it.childObject("navigationEndpoint").childObject("searchEndpoint").childString("query") ?: it.childObject("suggestion").text()
    }

    fun parseMoodAndGenres(json: JsonObject): List<MoodGenreSection> = json.collect("gridRenderer").map { grid ->
        MoodGenreSection(
            grid.childObject("header").first("title").text(),
            grid.childArray("items").orEmpty().mapNotNull { it.childObject("musicNavigationButtonRenderer") }.mapNotNull { button ->
                val endpoint = button.first("browseEndpoint") ?: return@mapNotNull null
                MoodGenre(button.childObject("buttonText").text(), endpoint.childString("browseId") ?: return@mapNotNull null, endpoint.childString("params"))
            },
        )
    }.filter { it.items.isNotEmpty() }

    /** The cards and rows of a library feed page (or its continuation). */
    fun parseLibraryItems(json: JsonObject): List<ShelfItem> = json.collect(ITEM_LISTS).flatMap(::itemsOf)

    /** Every song row of the answer, whatever shelf holds it (e.g. the history's days). */
    fun parseSongs(json: JsonObject): List<Song> = json.collect("musicResponsiveListItemRenderer").mapNotNull { songOf(it) }

    /**
     * An album or playlist page, or one of its continuations: the songs of its track list, the
     * songs of any other shelf as suggestions, the header and the library toggle. A continuation
     * that adds sections (the suggestions under a playlist) holds no tracks of the page itself.
     */
    fun parseSongPage(json: JsonObject): YtMusicRepository.SongPage {
        val addsSections = json.childObject("continuationContents").childObject("sectionListContinuation") != null
        val tracks = if (addsSections) null else json.collect(TRACK_LISTS).firstOrNull()
        val songs = tracks.collect("musicResponsiveListItemRenderer").mapNotNull { songOf(it) }
        val ids = songs.mapTo(HashSet()) { it.videoId }
        val header = json.first("musicResponsiveHeaderRenderer") ?: json.first("musicDetailHeaderRenderer")
        return YtMusicRepository.SongPage(
            songs = songs,
            continuation = parseContinuation(json),
            suggested = parseSongs(json).filter { it.videoId !in ids }.distinctBy { it.videoId },
            header = header?.let { h ->
                YtMusicRepository.Header(
                    h.childObject("title").text(),
                    listOf(h.childObject("straplineTextOne").text(), h.childObject("subtitle").text())
                        .filter { it.isNotBlank() }.joinToString(SEPARATOR),
                    h.childObject("thumbnail").thumbnails().best(),
                )
            },
            description = json.first("musicDescriptionShelfRenderer").childObject("description").text().ifBlank { null },
            library = header.collect("toggleButtonRenderer").firstNotNullOfOrNull { button ->
                button.first("likeEndpoint").childObject("target").childString("playlistId")
                    ?.let { LibraryState(it, button.childString("isToggled") == "true") }
            },
        )
    }

    /** Whether the page is a playlist the user owns (an editable header); null when it is no playlist page. */
    fun parsePlaylistOwned(json: JsonObject): Boolean? = when {
        json.first("musicEditablePlaylistDetailHeaderRenderer") != null -> true
        json.first("musicResponsiveHeaderRenderer") != null || json.first("musicDetailHeaderRenderer") != null -> false
        else -> null
    }

    /** An artist page; its song shelf's title links to the full song list when it shows only some. */
    fun parseArtistPage(json: JsonObject): ArtistPage {
        val header = json.childObject("header").let { it.childObject("musicImmersiveHeaderRenderer") ?: it.childObject("musicVisualHeaderRenderer") }
        val button = header.first("subscribeButtonRenderer")
        val songShelf = json.first("musicShelfRenderer")
        return ArtistPage(
            name = header.childObject("title").text(),
            thumbnailUrl = header.childObject("thumbnail").thumbnails().best(),
            description = (header.childObject("description") ?: json.first("musicDescriptionShelfRenderer").childObject("description"))
                .text().ifBlank { null },
            subscriberCountText = button.childObject("subscriberCountText").text().ifBlank { null },
            monthlyListenerCount = header.childObject("monthlyListenerCount").text().ifBlank { null },
            subscription = button?.childString("channelId")?.let { SubscriptionState(it, button.childString("subscribed") == "true") },
            songs = songShelf.collect("musicResponsiveListItemRenderer").mapNotNull { songOf(it) },
            sections = json.collect("musicCarouselShelfRenderer").map(::shelfOf).filter { it.items.isNotEmpty() }
                .map { RelatedCarousel(it.title, it.items) },
            moreSongsBrowseId = songShelf.childObject("title").browseId() ?: songShelf.childObject("bottomEndpoint").browseId(),
        )
    }

    fun parseAccount(json: JsonObject): Account? {
        val header = json.first("activeAccountHeaderRenderer") ?: return null
        return Account(
            header.childObject("accountName").text(),
            (header.childObject("email") ?: header.childObject("channelHandle")).text(),
            header.childObject("accountPhoto").thumbnails().best(),
        )
    }

    /** The channels of the account switcher; a brand channel carries the page id that selects it. */
    fun parseAccountChannels(json: JsonObject): List<AccountChannel> = json.collect("accountItem").map { item ->
        AccountChannel(
            name = item.childObject("accountName").text(),
            handle = item.childObject("channelHandle")?.text(),
            thumbnailUrl = item.childObject("accountPhoto").thumbnails().best(),
            pageId = item.first("pageIdToken").childString("pageId"),
            selected = item.childString("isSelected") == "true",
        )
    }

    /** The queue's items; a video with a song counterpart comes wrapped with it. */
    private fun queue(json: JsonObject) = json.first("playlistPanelRenderer").childArray("contents").orEmpty()

    private fun primary(entry: JsonElement) = entry.childObject("playlistPanelVideoRenderer")
        ?: entry.childObject("playlistPanelVideoWrapperRenderer").childObject("primaryRenderer").childObject("playlistPanelVideoRenderer")

    private fun queueSong(item: JsonObject): Song? {
        val byline = groups(item.childObject("longBylineText"))
        val thumbnails = item.childObject("thumbnail").thumbnails()
        return Song(
            videoId = item.childString("videoId") ?: return null,
            title = item.childObject("title").text(),
            artist = byline.firstOrNull().orEmpty().joined(),
            thumbnailUrl = thumbnails.best(),
            durationText = item.childObject("lengthText").text().ifEmpty { null },
            albumName = byline.flatten().firstOrNull { it.browseId()?.startsWith("MPRE") == true }?.childString("text"),
            isVideo = thumbnails.isNotSquare(),
        )
    }

    fun parseWatchQueue(json: JsonObject): List<Song> = queue(json).mapNotNull { primary(it)?.let(::queueSong) }

    /** The song counterpart that the queue pairs with the video [videoId]; null when it has none. */
    fun parseAudioVersion(json: JsonObject, videoId: String): Song? = queue(json)
        .firstOrNull { primary(it).childString("videoId") == videoId }
        .childObject("playlistPanelVideoWrapperRenderer").childArray("counterpart")?.firstOrNull()
        .first("playlistPanelVideoRenderer")?.let(::queueSong)

    /**
     * A song's menu: its like status and the library toggle. The toggle's default action is the
     * one to send now; its icon says whether the song is already in the library.
     */
    fun parseSongMenu(json: JsonObject, videoId: String): SongMenu? {
        val item = queue(json).mapNotNull(::primary).firstOrNull { it.childString("videoId") == videoId } ?: return null
        val status = item.first("likeButtonRenderer").childString("likeStatus")
        val toggle = item.collect("toggleMenuServiceItemRenderer")
            .firstOrNull { it.childObject("defaultIcon").childString("iconType") in setOf("LIBRARY_ADD", "LIBRARY_SAVED") }
        return SongMenu(
            videoId = videoId,
            likeStatus = LikeStatus.entries.firstOrNull { it.name == status },
            inLibrary = toggle.childObject("defaultIcon").childString("iconType") == "LIBRARY_SAVED",
            libraryToken = toggle.childObject("defaultServiceEndpoint").first("feedbackEndpoint").childString("feedbackToken"),
        )
    }
}
