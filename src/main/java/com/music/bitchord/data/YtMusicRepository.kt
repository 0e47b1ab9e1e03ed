package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryState
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UserPlaylist
import kotlinx.serialization.json.JsonObject

/**
 * The app's door to YouTube Music. Each call returns a [Result] and runs the piece that does the
 * work (the actions and loaders beside this file) over [Innertube] and [InnertubeParser]; the few
 * that throw instead are the building blocks those pieces call inside their own error handling.
 */
object YtMusicRepository {
    /** One page of an album or playlist, or one of its continuations. */
    data class SongPage(
        val songs: List<Song>,
        val continuation: String?,
        val suggested: List<Song> = emptyList(),
        val header: Header? = null,
        val description: String? = null,
        val library: LibraryState? = null,
        /** Whether the user owns the playlist; set for `VL` browses only. */
        val owned: Boolean? = null,
    )

    data class Header(val title: String, val subtitle: String, val thumbnailUrl: String?)

    data class SearchPage(val rows: List<SearchResult>, val continuation: String?)

    data class HomeFeed(val shelves: List<HomeShelf>, val continuation: String?)

    /** The Library's shelves: title and browse id of each library feed. */
    val LIBRARY_FEEDS = listOf(
        "Playlists" to "FEmusic_liked_playlists",
        "Albums" to "FEmusic_liked_albums",
        "Artists" to "FEmusic_library_corpus_track_artists",
    )

    /** Paging stops after this many pages, so a token that never ends cannot loop forever. */
    private const val MAX_PAGES = 50

    private fun feedOf(json: JsonObject) = HomeFeed(InnertubeParser.parseHome(json), InnertubeParser.parseContinuation(json))

    /** Follows continuations from [first] until a page adds nothing new under [key]. */
    private suspend fun <T> paged(first: JsonObject, read: (JsonObject) -> List<T>, key: (T) -> String?): List<T> {
        var json = first
        val seen = HashSet<String?>()
        val all = mutableListOf<T>()
        repeat(MAX_PAGES) {
            val fresh = read(json).filter { seen.add(key(it)) }
            all += fresh
            val token = InnertubeParser.parseContinuation(json)
            if (fresh.isEmpty() || token == null) return all
            json = Innertube.browseContinuation(token)
        }
        return all
    }

    suspend fun home(): Result<HomeFeed> = runCatching { feedOf(Innertube.browse("FEmusic_home")) }

    suspend fun moreHome(token: String): Result<HomeFeed> = runCatching { feedOf(Innertube.browseContinuation(token)) }

    /** The signed-in history as Home's shelf; fails when nothing was played yet. */
    suspend fun homeRecentlyPlayed(): Result<HomeShelf> = runCatching {
        val items = fetchHistory().map { ShelfItem(it.title, it.artist, it.thumbnailUrl, it.videoId, null) }
        check(items.isNotEmpty()) { "Nothing played yet" }
        HomeShelf("Recently played", items)
    }

    suspend fun homeSupplement(browseId: String): Result<List<HomeShelf>> = runCatching { shelvesOf(browseId) }

    /** The shelves of a browse page such as Explore's new releases or a mood ([params] picks it). */
    suspend fun shelvesOf(browseId: String, params: String? = null): List<HomeShelf> =
        InnertubeParser.parseHome(Innertube.browse(browseId, params))

    suspend fun quickPicks(excludeSongIds: Set<String>): Result<List<Song>> =
        runCatching { com.music.bitchord.data.quickPicks(excludeSongIds) }

    suspend fun recents(): Result<List<Song>> = runCatching { com.music.bitchord.data.recents() }

    suspend fun history(): Result<List<Song>> = runCatching { fetchHistory() }

    suspend fun fetchHistory(): List<Song> = InnertubeParser.parseSongs(Innertube.browse("FEmusic_history"))

    suspend fun moodAndGenres() = runCatching { loadMoodAndGenres() }

    /** A picture for a mood or genre: the first thumbnail on its page. */
    suspend fun moodGenreArtwork(browseId: String, params: String?): Result<String> = runCatching {
        shelvesOf(browseId, params).firstNotNullOfOrNull { shelf -> shelf.items.firstNotNullOfOrNull(ThumbnailUrlGetter.thumbnailUrlOf) }
            ?: error("no artwork for $browseId")
    }

    suspend fun search(query: String, filter: SearchFilter): Result<List<SearchResult>> =
        runCatching { SearchPageAction(query, filter)().rows }

    suspend fun searchPage(query: String, filter: SearchFilter) = runCatching { SearchPageAction(query, filter)() }

    suspend fun searchContinuation(token: String, filter: SearchFilter) = runCatching { SearchContinuationAction(token, filter)() }

    suspend fun searchSuggestions(input: String) = runCatching { SearchSuggestionsAction(input)() }

    /** What makes two search rows the same: the video of a track, the kind and page of the rest. */
    fun identityKey(row: SearchResult): String = when (row) {
        is SearchResult.Track -> "track:${row.song.videoId}"
        is SearchResult.Browsable -> "${row.type}:${row.item.browseId}"
    }

    suspend fun browseSongs(browseId: String) = runCatching { com.music.bitchord.data.browseSongs(browseId) }

    fun pageOf(response: JsonObject): SongPage = InnertubeParser.parseSongPage(response)

    suspend fun moreSongs(token: String): Result<SongPage> = runCatching { pageOf(Innertube.browseContinuation(token)) }

    /** Every song of [browseId]; a playlist entry counts once per entry, so repeats of a video stay. */
    suspend fun songsPaged(browseId: String): List<Song> =
        paged(Innertube.browse(browseId), { pageOf(it).songs }, { it.setVideoId ?: it.videoId })

    suspend fun allSongs(browseId: String) = runCatching { com.music.bitchord.data.allSongs(browseId) }

    suspend fun libraryItemsPaged(browseId: String): List<ShelfItem> =
        paged(Innertube.browse(browseId), InnertubeParser::parseLibraryItems, { it.browseId ?: it.videoId })

    suspend fun artistPage(browseId: String) = runCatching { com.music.bitchord.data.artistPage(browseId) }

    suspend fun playlistOwned(browseId: String): Result<Boolean?> =
        runCatching { InnertubeParser.parsePlaylistOwned(Innertube.browse(browseId)) }

    suspend fun library() = runCatching { loadLibrary() }

    suspend fun libraryPlaylists() = runCatching { loadLibraryPlaylists() }

    /** The library's playlists a song can be added to: all but the automatic Liked Music. */
    suspend fun userPlaylists(): Result<List<UserPlaylist>> = runCatching {
        loadLibraryPlaylists().mapNotNull { item ->
            val id = item.browseId?.takeIf { it.startsWith("VL") }?.removePrefix("VL")?.takeIf { it != "LM" }
            id?.let { UserPlaylist(it, item.title, item.subtitle, item.thumbnailUrl) }
        }
    }

    /** Creates a playlist and returns its id. */
    suspend fun createPlaylist(name: String, privacy: PlaylistPrivacy, videoIds: List<String>): Result<String> =
        runCatching { Innertube.createPlaylist(name, privacy, videoIds) }

    suspend fun deletePlaylist(playlistId: String) = runCatching { Innertube.deletePlaylist(playlistId) }

    suspend fun renamePlaylist(playlistId: String, name: String) = runCatching { RenamePlaylistAction(playlistId, name)() }

    /** Adds songs; the map gives each added video's new entry id. */
    suspend fun addToPlaylist(playlistId: String, videoIds: List<String>) =
        runCatching { com.music.bitchord.data.addToPlaylist(playlistId, videoIds) }

    /** Removes entries given as (set video id, video id). */
    suspend fun removeFromPlaylist(playlistId: String, entries: List<Pair<String, String>>) =
        runCatching { RemoveFromPlaylistAction(playlistId, entries)() }

    suspend fun setSaved(playlistId: String, saved: Boolean) = runCatching { SetSavedAction(playlistId, saved)() }

    suspend fun setSubscribed(channelId: String, subscribed: Boolean) = runCatching { SetSubscribedAction(channelId, subscribed)() }

    /** Adds a song to or removes it from the library with its menu's token. */
    suspend fun setLibraryStatus(token: String) = runCatching { SetLibraryStatusAction(token)() }

    suspend fun rate(videoId: String, status: LikeStatus) = runCatching { com.music.bitchord.data.rate(videoId, status) }

    suspend fun songMenu(videoId: String) = runCatching { SongMenuAction(videoId)() }

    suspend fun radio(videoId: String) = runCatching { com.music.bitchord.data.radio(videoId) }

    /** The song counterpart of a music video; null when it has none. */
    suspend fun resolveAudio(song: Song): Song? =
        InnertubeParser.parseAudioVersion(Innertube.next(song.videoId), song.videoId)

    suspend fun account() = runCatching { com.music.bitchord.data.account() }

    suspend fun accountChannels() = runCatching { com.music.bitchord.data.accountChannels() }
}
