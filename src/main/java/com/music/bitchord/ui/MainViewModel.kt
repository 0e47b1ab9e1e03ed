package com.music.bitchord.ui

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.music.bitchord.R
import com.music.bitchord.data.AuthStore
import com.music.bitchord.data.Http
import com.music.bitchord.data.LikeState
import com.music.bitchord.data.LocalMediaRepository
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.PlaybackTracker
import com.music.bitchord.data.lyrics.LyricLine
import com.music.bitchord.data.lyrics.LyricsSource
import com.music.bitchord.data.model.Account
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.DetailPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.RelatedCarousel
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.SongMenu
import com.music.bitchord.data.model.UiState
import com.music.bitchord.data.model.UserPlaylist
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.toSongs
import com.music.bitchord.download.Downloads
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The state every screen reads and the entry points they call. Each entry point launches its
 * body (the `MainViewModel` extensions and helper classes beside this file); the bodies write
 * the `_x` states, the screens collect the `x` flows. Loads carry the [listenerKey] they began
 * under, so an answer for a listener who signed out or switched meanwhile is dropped.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    enum class Feed { HOME, EXPLORE, LIBRARY }

    data class SearchRequest(val query: String, val filter: SearchFilter, val requestId: Long)

    /** The search whose rows are shown, and the token of its next page. */
    data class SearchSession(val key: String, val requestId: Long, val filter: SearchFilter, val continuation: String?)

    data class SearchCacheEntry(val rows: List<SearchResult>, val continuation: String?)

    private val app get() = getApplication<Application>()
    private val searchPrefs = application.getSharedPreferences("search", Application.MODE_PRIVATE)

    val authStore = AuthStore(application)

    internal val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account.asStateFlow()
    internal val _activeAccountId = MutableStateFlow(authStore.activeAccountId)
    internal val _activeProfileId = MutableStateFlow(authStore.active?.profiles?.firstOrNull()?.profileId)
    internal val _selectedChannelKey = MutableStateFlow(_activeProfileId.value)
    internal val _selectedChannelName = MutableStateFlow(authStore.active?.profiles?.firstOrNull()?.name)
    val selectedChannelName: StateFlow<String?> = _selectedChannelName.asStateFlow()
    internal val _googleAccounts = MutableStateFlow(authStore.sessions)
    val googleAccounts: StateFlow<List<AuthStore.Session>> = _googleAccounts.asStateFlow()

    // ---- Home ----
    internal val _home = MutableStateFlow<UiState<List<HomeShelf>>>(UiState.Loading)
    val home: StateFlow<UiState<List<HomeShelf>>> = _home.asStateFlow()
    internal val _homeLoadingMore = MutableStateFlow(false)
    private val _homePendingLoads = MutableStateFlow(0)

    /** On while Home pages on or any of its shelf requests is pending. */
    val homeLoadingMore: StateFlow<Boolean> =
        combine(_homeLoadingMore, _homePendingLoads) { paging, pending -> homeLoadingMore(paging, pending) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    internal val _homeRecentlyPlayedLoading = MutableStateFlow(false)
    val homeRecentlyPlayedLoading: StateFlow<Boolean> = _homeRecentlyPlayedLoading.asStateFlow()
    internal var homeContinuation: String? = null
    internal val homeSeenTitles = mutableSetOf<String>()
    internal var homeStale = false
    private var homeGeneration = 0L

    // The first shelves a new Home load publishes replace the ones shown, the rest add to them.
    private var homeReplacing = false

    internal val _refreshing = MutableStateFlow<Set<Feed>>(emptySet())
    val refreshing: StateFlow<Set<Feed>> = _refreshing.asStateFlow()
    private val shownFeeds = mutableSetOf<Feed>()

    // ---- Explore ----
    internal val _explore = MutableStateFlow<UiState<List<MoodGenreSection>>>(UiState.Loading)
    val explore: StateFlow<UiState<List<MoodGenreSection>>> = _explore.asStateFlow()

    // ---- Library ----
    internal val _library = MutableStateFlow<UiState<LibraryPage>>(UiState.Loading)
    val library: StateFlow<UiState<LibraryPage>> = _library.asStateFlow()
    internal var libraryStale = false
    internal val _playlists = MutableStateFlow<List<UserPlaylist>>(emptyList())
    val playlists: StateFlow<List<UserPlaylist>> = _playlists.asStateFlow()
    internal val _playlistsLoading = MutableStateFlow(false)
    val playlistsLoading: StateFlow<Boolean> = _playlistsLoading.asStateFlow()
    private val _ownedPlaylists = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    /** Whether the user owns each playlist (by browse id), as far as it is known. */
    val ownedPlaylists: StateFlow<Map<String, Boolean>> = _ownedPlaylists.asStateFlow()
    internal val ownershipInFlight = mutableSetOf<String>()
    internal val _history = MutableStateFlow<UiState<List<Song>>>(UiState.Loading)
    val history: StateFlow<UiState<List<Song>>> = _history.asStateFlow()

    /** Each song's like status: the library's likes, overridden by statuses set in this process. */
    val likeStatuses: StateFlow<Map<String, LikeStatus>> =
        combine(_library, LikeState.overrides) { library, overrides -> likeStatuses(library, overrides) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    internal val _songMenu = MutableStateFlow<SongMenu?>(null)
    val songMenu: StateFlow<SongMenu?> = _songMenu.asStateFlow()

    // ---- Search ----
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    private val _filter = MutableStateFlow(SearchFilter.SONGS)
    val filter: StateFlow<SearchFilter> = _filter.asStateFlow()
    internal val _suggestions = MutableStateFlow<List<String>>(emptyList())
    val suggestions: StateFlow<List<String>> = _suggestions.asStateFlow()
    internal val _results = MutableStateFlow<UiState<List<SearchResult>>?>(null)

    /** The YouTube Music rows of the search shown; null before any search. */
    val results: StateFlow<UiState<List<SearchResult>>?> = _results.asStateFlow()
    private val _sourceRows = MutableStateFlow<Pair<List<SearchResult>, List<SearchResult>>>(emptyList<SearchResult>() to emptyList())

    /** Rows from the other music sources: those ranked before YouTube, and those after it. */
    val sourceRows: StateFlow<Pair<List<SearchResult>, List<SearchResult>>> = _sourceRows.asStateFlow()
    internal val _searchLoadingMore = MutableStateFlow(false)
    val searchLoadingMore: StateFlow<Boolean> = _searchLoadingMore.asStateFlow()
    private val _pastSearches = MutableStateFlow(searchPrefs.getString("past", null)?.split('\n')?.filter { it.isNotEmpty() }.orEmpty())
    val pastSearches: StateFlow<List<String>> = _pastSearches.asStateFlow()
    internal val searchCache = HashMap<String, SearchCacheEntry>()
    internal var searchSession: SearchSession? = null
    internal val newestRequestId = AtomicLong()
    private var suggestionJob: Job? = null

    // ---- Detail pages ----
    internal val _detailStack = MutableStateFlow<List<DetailPage>>(emptyList())
    val detailStack: StateFlow<List<DetailPage>> = _detailStack.asStateFlow()
    private val storagePermission = MutableStateFlow(LocalMediaRepository.hasStoragePermission(application))

    // ---- Lyrics ----
    internal val _lyrics = MutableStateFlow<List<LyricLine>?>(null)
    val lyrics: StateFlow<List<LyricLine>?> = _lyrics.asStateFlow()
    internal val _lyricsSource = MutableStateFlow<LyricsSource?>(null)
    val lyricsSource: StateFlow<LyricsSource?> = _lyricsSource.asStateFlow()
    internal val _lyricsChecked = MutableStateFlow(false)
    val lyricsChecked: StateFlow<Boolean> = _lyricsChecked.asStateFlow()
    internal var lyricsFor: String? = null

    init {
        authStore.active?.let { Innertube.cookie = it.cookie }
        // A play registered in the watch history changes Home's "listen again".
        viewModelScope.launch { PlaybackTracker.registeredPlays.drop(1).collect(HomeStaleCollector(this@MainViewModel)) }
        viewModelScope.launch { storagePermission.drop(1).collect(DetailStackCollector(this@MainViewModel)) }
        if (Innertube.cookie != null) viewModelScope.launch { loadAccount(listenerKey()) }
    }

    /** Who the loads are for: the active account and profile, or a guest. */
    internal fun listenerKey(): String =
        if (Innertube.cookie == null) "guest" else "${_activeAccountId.value}/${_activeProfileId.value}"

    internal fun text(@StringRes id: Int): String = app.getString(id)

    /** A message for the user about a failed load. */
    internal fun friendly(e: Throwable): String = when {
        e is Http.HttpException && e.code == 401 -> text(R.string.error_sign_in)
        e is Http.HttpException -> app.getString(R.string.error_server, e.code)
        e is IOException -> text(R.string.error_offline)
        else -> e.message ?: text(R.string.unknown_error)
    }

    /** [songs] with [artwork] where they have no thumbnail of their own (album tracks). */
    internal fun withArtwork(songs: List<Song>, artwork: String?): List<Song> =
        if (artwork == null) songs else songs.map { if (it.thumbnailUrl == null) it.copy(thumbnailUrl = artwork) else it }

    @JvmName("withArtworkOf")
    internal fun List<Song>.withArtwork(artwork: String?): List<Song> = withArtwork(this, artwork)

    // ---- Account ----

    /**
     * Signs in with the session cookie the login page produced: the account, with its channels
     * as profiles, is stored and made active, and the feeds reload for it. A cookie the account
     * menu refuses leaves the previous session in place.
     */
    fun signIn(cookie: String) {
        viewModelScope.launch {
            val previous = Innertube.cookie
            Innertube.cookie = cookie
            val account = YtMusicRepository.account().getOrElse {
                Innertube.cookie = previous
                return@launch
            }
            val channels = YtMusicRepository.accountChannels().getOrDefault(emptyList())
            val profiles = channels.map { AuthStore.Profile(it.pageId ?: account.email, it.name, account.email, it.thumbnailUrl) }
            authStore.upsertSession(AuthStore.Session(account.email, cookie, account.name, account.email, profiles), makeActive = true)
            val profile = profiles.getOrNull(channels.indexOfFirst { it.selected }) ?: profiles.firstOrNull()
            _activeAccountId.value = account.email
            _activeProfileId.value = profile?.profileId
            _selectedChannelKey.value = profile?.profileId
            _selectedChannelName.value = profile?.name
            _googleAccounts.value = authStore.sessions
            _account.value = account
            libraryStale = true
            homeStale = true
            shownFeeds.toList().forEach(::show)
        }
    }

    // ---- Feeds ----

    /** Loads [feed] when it is shown: the first time, after an edit made it stale, or after an error. */
    fun show(feed: Feed) {
        val current = when (feed) {
            Feed.HOME -> !homeStale && _home.value !is UiState.Error
            Feed.EXPLORE -> _explore.value !is UiState.Error
            Feed.LIBRARY -> !libraryStale && _library.value !is UiState.Error
        }
        if (!shownFeeds.add(feed) && current) return
        viewModelScope.launch { refreshFeed(feed, listenerKey()) }
    }

    /** Pull to refresh: [refreshing] holds [feed] until it has reloaded. */
    fun refresh(feed: Feed) {
        shownFeeds += feed
        _refreshing.value += feed
        viewModelScope.launch { refreshFeed(feed, listenerKey()) }
    }

    /** A new Home load: its shelves, the new releases and, when signed in, recently played. */
    internal suspend fun refreshHome(identity: String): Unit = coroutineScope {
        val generation = ++homeGeneration
        homeStale = false
        homeContinuation = null
        homeSeenTitles.clear()
        homeReplacing = true
        _homeLoadingMore.value = false
        if (_home.value !is UiState.Success) _home.value = UiState.Loading
        _homePendingLoads.value = 2
        launch { loadHomeShelves(identity, generation) }
        launch { loadHomeSupplement("FEmusic_new_releases", identity, generation) }
        if (Innertube.cookie != null) {
            _homeRecentlyPlayedLoading.value = true
            launch { loadHomeRecentlyPlayed(identity, generation) }
        }
    }

    internal fun isCurrentHomeLoad(identity: String, generation: Long) =
        identity == listenerKey() && generation == homeGeneration

    internal fun homeShelfRequestSettled(identity: String, generation: Long) {
        if (isCurrentHomeLoad(identity, generation)) _homePendingLoads.value -= 1
    }

    /** Shows [shelves] whose titles Home does not show yet, after the others or, with [first], before them. */
    internal fun publishHomeShelves(shelves: List<HomeShelf>, first: Boolean = false) {
        val fresh = shelves.filter { homeSeenTitles.add(it.title.lowercase()) }
        val shown = if (homeReplacing) emptyList() else (_home.value as? UiState.Success)?.data.orEmpty()
        homeReplacing = false
        _home.value = UiState.Success(if (first) fresh + shown else shown + fresh)
    }

    /** Home's next page, when scrolled to its end. */
    fun loadMoreHome() {
        val token = homeContinuation ?: return
        if (_homeLoadingMore.value) return
        _homeLoadingMore.value = true
        viewModelScope.launch { MainViewModelLoadMoreHome(token, listenerKey(), this@MainViewModel).load() }
    }

    internal suspend fun fetchExplore() {
        val loaded = YtMusicRepository.moodAndGenres()
        loaded.onSuccess { sections ->
            _explore.value = UiState.Success(sections)
            viewModelScope.launch { loadMoodGenreArtwork(sections) }
        }.onFailure { if (_explore.value !is UiState.Success) _explore.value = UiState.Error(friendly(it)) }
    }

    /** The library page and, beside it, the playlists a song can be added to. */
    internal suspend fun fetchLibrary(identity: String) {
        libraryStale = false
        loadPlaylists()
        val loaded = YtMusicRepository.library()
        if (identity != listenerKey()) return
        loaded.onSuccess { _library.value = UiState.Success(it) }
            .onFailure { if (_library.value !is UiState.Success) _library.value = UiState.Error(friendly(it)) }
    }

    /** The user's playlists, for the Library and the add-to-playlist sheet. */
    fun loadPlaylists() {
        _playlistsLoading.value = true
        viewModelScope.launch { MainViewModelLoadPlaylists(listenerKey(), this@MainViewModel).load() }
    }

    fun showHistory() {
        viewModelScope.launch { loadHistory(listenerKey()) }
    }

    // ---- Search ----

    /**
     * Typing: the suggestions follow the text; an older answer never replaces a newer one. A blank
     * text drops the results (and a search still loading), so the past searches show again.
     */
    fun onQueryChange(text: String) {
        _query.value = text
        suggestionJob?.cancel()
        if (text.isBlank()) {
            _suggestions.value = emptyList()
            newestRequestId.incrementAndGet()
            _results.value = null
            return
        }
        suggestionJob = viewModelScope.launch { fetchSuggestions(text) }
    }

    internal fun stillWanted(input: String) = input == _query.value

    /** Searches [query] with the current filter and keeps it first among the past searches. */
    fun searchFor(query: String) {
        val text = query.trim()
        if (text.isEmpty()) return
        _query.value = text
        suggestionJob?.cancel()
        _suggestions.value = emptyList()
        savePastSearches(listOf(text) + _pastSearches.value.filterNot { it.equals(text, ignoreCase = true) })
        search(text)
    }

    fun onFilterChange(filter: SearchFilter) {
        _filter.value = filter
        if (_results.value != null && _query.value.isNotBlank()) search(_query.value.trim())
    }

    /** Drops [query] from the past searches; the others stay, in order. */
    fun removeSearch(query: String) = savePastSearches(_pastSearches.value - query)

    private fun savePastSearches(searches: List<String>) {
        _pastSearches.value = searches.take(20)
        searchPrefs.edit().putString("past", _pastSearches.value.joinToString("\n")).apply()
    }

    private fun search(query: String) {
        val request = SearchRequest(query, _filter.value, newestRequestId.incrementAndGet())
        searchSession = null
        _searchLoadingMore.value = false
        _sourceRows.value = emptyList<SearchResult>() to emptyList()
        viewModelScope.launch { runSearch(request) }
        viewModelScope.launch {
            val rows = sourceResults(request.filter, request.query)
            if (request.requestId == newestRequestId.get()) _sourceRows.value = rows
        }
    }

    internal fun cacheKey(query: String, filter: SearchFilter) = "${filter.name}|${query.trim().lowercase()}"

    /** The cached rows of the longest earlier query that [query] starts with, shown while it loads. */
    internal fun prefixMatch(query: String, filter: SearchFilter): List<SearchResult>? {
        val wanted = cacheKey(query, filter)
        return searchCache.keys.filter { wanted.startsWith(it) }.maxByOrNull { it.length }?.let { searchCache[it]?.rows }
    }

    /** Caches a first page and makes it the session that "load more" continues. */
    internal fun published(page: YtMusicRepository.SearchPage, key: String, requestId: Long): UiState<List<SearchResult>> {
        searchCache[key] = SearchCacheEntry(page.rows, page.continuation)
        searchSession = SearchSession(key, requestId, _filter.value, page.continuation)
        return UiState.Success(page.rows)
    }

    internal fun searchResultKey(row: SearchResult) = YtMusicRepository.identityKey(row)

    fun loadMoreSearchResults() {
        val session = searchSession ?: return
        val token = session.continuation ?: return
        if (_searchLoadingMore.value) return
        _searchLoadingMore.value = true
        viewModelScope.launch { MainViewModelLoadMoreSearchResults(token, session, this@MainViewModel).load() }
    }

    /** Warms the top result's stream, so that playing it starts at once. */
    fun prefetchTopResult(song: Song) {
        viewModelScope.launch { prefetchTopResultBlock(song) }
    }

    // ---- Detail pages ----

    /** Opens an album, playlist, artist or local page on top of the detail stack. */
    fun openDetail(browseId: String, title: String = "", subtitle: String = "", thumbnailUrl: String? = null, type: BrowseType? = null) {
        val resolved = type ?: when {
            browseId.startsWith("UC") -> BrowseType.ARTIST
            browseId.startsWith("MPRE") -> BrowseType.ALBUM
            else -> BrowseType.PLAYLIST
        }
        _detailStack.value += DetailPage(browseId, title, subtitle, thumbnailUrl)
        viewModelScope.launch { openDetailBlock(browseId, resolved, thumbnailUrl, title, subtitle) }
    }

    /** Opens a mood or genre as a page: its songs, and its other shelves as carousels. */
    fun openMoodGenre(item: MoodGenre) {
        val key = "${item.browseId}:${item.params}"
        _detailStack.value += DetailPage(key, item.title, "", item.artwork)
        viewModelScope.launch {
            val shelves = runCatching { YtMusicRepository.shelvesOf(item.browseId, item.params) }
            val songs = shelves.map { all -> all.flatMap { it.items }.toSongs().distinctBy { it.videoId } }
            val related = shelves.getOrNull().orEmpty()
                .map { shelf -> RelatedCarousel(shelf.title, shelf.items.filter { it.videoId == null }) }
                .filter { it.items.isNotEmpty() }
            _detailStack.value = _detailStack.value.map { page ->
                if (page.browseId != key) page
                else page.copy(
                    songs = songs.fold({ UiState.Success(it) }, { UiState.Error(friendly(it)) }),
                    related = related,
                )
            }
        }
    }

    /** Downloads the album or playlist [page] with all its songs, as a collection that Downloads lists. */
    fun downloadCollection(page: DetailPage) {
        viewModelScope.launch {
            YtMusicRepository.allSongs(page.browseId).onSuccess { Downloads.downloadCollection(app, page.browseId, page.title, page.thumbnailUrl, it.withArtwork(page.thumbnailUrl)) }
        }
    }

    fun closeDetail() {
        _detailStack.value = _detailStack.value.dropLast(1)
    }

    /** The screen asked for the storage permission again; local pages reload when the answer changed. */
    fun onStoragePermissionResult() {
        storagePermission.value = LocalMediaRepository.hasStoragePermission(app)
    }

    internal fun reloadLocalDetail(browseId: String) {
        val page = _detailStack.value.lastOrNull { it.browseId == browseId } ?: return
        _detailStack.value = _detailStack.value.map { if (it.browseId == browseId) it.copy(songs = UiState.Loading) else it }
        viewModelScope.launch { openDetailBlock(browseId, BrowseType.PLAYLIST, page.thumbnailUrl, page.title, page.subtitle) }
    }

    /** The songs still saved of the downloaded album or playlist [browseId]. */
    internal suspend fun downloadedPlaylist(browseId: String): List<Song> =
        Downloads.getDownloadedCollections(app).firstOrNull { it.id == browseId }?.songs.orEmpty()

    private fun editDetail(browseId: String, edit: (DetailPage) -> DetailPage) {
        _detailStack.value = _detailStack.value.map { if (it.browseId == browseId) edit(it) else it }
    }

    internal fun setSavedOnPage(browseId: String, saved: Boolean) =
        editDetail(browseId) { it.copy(library = it.library?.copy(saved = saved)) }

    internal fun setSubscribedOnPage(browseId: String, subscribed: Boolean) =
        editDetail(browseId) { it.copy(subscription = it.subscription?.copy(subscribed = subscribed)) }

    /** Shows [song] at the end of the open pages of playlist [browseId], under its new entry id. */
    internal fun appendToOpenPlaylist(browseId: String, song: Song, setVideoId: String?) = editDetail(browseId) { page ->
        val songs = (page.songs as? UiState.Success)?.data ?: return@editDetail page
        page.copy(songs = UiState.Success(songs + song.copy(setVideoId = setVideoId)))
    }

    internal fun setPlaylistOwned(browseId: String, isOwned: Boolean) {
        _ownedPlaylists.value += browseId to isOwned
    }

    /** Asks once at a time whether the user owns playlist [browseId]; the answer lands in [ownedPlaylists]. */
    fun checkPlaylistOwnership(browseId: String) {
        if (ownershipInFlight.add(browseId)) viewModelScope.launch { resolvePlaylistOwnership(browseId) }
    }

    /** Saves the page's album or playlist to the library, or removes it; shown at once, put back if refused. */
    fun toggleSaved(browseId: String) {
        val current = _detailStack.value.lastOrNull { it.browseId == browseId }?.library ?: return
        setSavedOnPage(browseId, !current.saved)
        viewModelScope.launch { toggleLibrary(current, !current.saved, browseId) }
    }

    /** Subscribes to the page's artist, or unsubscribes; shown at once, put back if refused. */
    fun toggleSubscription(browseId: String) {
        val state = _detailStack.value.lastOrNull { it.browseId == browseId }?.subscription ?: return
        setSubscribedOnPage(browseId, !state.subscribed)
        viewModelScope.launch { runToggleSubscription(state, !state.subscribed, browseId) }
    }

    // ---- Likes and the song menu ----

    /** Rates [videoId]: [likeStatuses] shows it at once, and the previous status comes back if refused. */
    fun rate(videoId: String, status: LikeStatus) {
        val previous = likeStatuses(_library.value, LikeState.overrides.value)[videoId] ?: LikeStatus.INDIFFERENT
        LikeState.set(videoId, status)
        viewModelScope.launch { rateAndUpdate(videoId, status, previous) }
    }

    private fun editLibrary(edit: (LibraryPage) -> LibraryPage) {
        (_library.value as? UiState.Success)?.let { _library.value = UiState.Success(edit(it.data)) }
    }

    internal fun dropFromLikedLists(videoId: String) {
        editLibrary { it.copy(likedSongs = it.likedSongs.filter { song -> song.videoId != videoId }) }
        editDetail("VLLM") { page ->
            val songs = (page.songs as? UiState.Success)?.data ?: return@editDetail page
            page.copy(songs = UiState.Success(songs.filter { it.videoId != videoId }))
        }
    }

    internal fun forgetFromLibrary(videoId: String) =
        editLibrary { it.copy(songs = it.songs.filter { song -> song.videoId != videoId }) }

    fun openSongMenu(videoId: String) {
        _songMenu.value = null
        viewModelScope.launch { MainViewModelLoadSongMenu(videoId, this@MainViewModel).load() }
    }

    /** Adds a song to the library or removes it, by its menu's [token]; Library reloads when shown next. */
    fun setLibraryStatus(token: String) {
        viewModelScope.launch { YtMusicRepository.setLibraryStatus(token).onSuccess { libraryStale = true } }
    }

    // ---- Playlists ----

    /** Edits the Library's "Playlists" shelf. */
    internal fun editPlaylistShelf(edit: (List<ShelfItem>) -> List<ShelfItem>) = editLibrary { page ->
        page.copy(shelves = page.shelves.map { if (it.title == "Playlists") it.copy(items = edit(it.items)) else it })
    }

    internal fun setPlaylistTitle(playlist: UserPlaylist, name: String) {
        _playlists.value = _playlists.value.map { if (it.playlistId == playlist.playlistId) it.copy(title = name) else it }
        editPlaylistShelf { shelf -> shelf.map { if (it.browseId == playlist.browseId) it.copy(title = name) else it } }
        editDetail(playlist.browseId) { it.copy(title = name) }
    }

    fun createPlaylist(name: String, privacy: PlaylistPrivacy, song: Song? = null) {
        viewModelScope.launch { createPlaylist(name, privacy, song, this@MainViewModel) }
    }

    fun renamePlaylistTo(playlist: UserPlaylist, name: String) {
        viewModelScope.launch { renamePlaylist(playlist, name) }
    }

    fun deletePlaylist(playlist: UserPlaylist) {
        viewModelScope.launch { deletePlaylist(playlist, this@MainViewModel) }
    }

    fun addToPlaylist(playlist: UserPlaylist, song: Song) {
        viewModelScope.launch { addToPlaylist(playlist, song, this@MainViewModel) }
    }

    /** Adds a suggestion shown under playlist [browseId] to it. */
    fun addSuggestedSong(playlistId: String, song: Song, browseId: String) {
        viewModelScope.launch { addSuggestedSong(playlistId, song, this@MainViewModel, browseId) }
    }

    fun removeFromPlaylist(playlistId: String, setVideoId: String, song: Song, browseId: String) {
        viewModelScope.launch { removeTrackFromPlaylist(playlistId, setVideoId, song, browseId) }
    }

    // ---- Lyrics ----

    /** Loads the lyrics of the playing [song] once its duration is known; again only for another song. */
    fun loadLyricsFor(song: Song, durationMs: Long) {
        if (lyricsFor == song.videoId) return
        lyricsFor = song.videoId
        _lyrics.value = null
        _lyricsSource.value = null
        _lyricsChecked.value = false
        viewModelScope.launch {
            loadLyrics(
                song.localUri, durationMs, song.videoId, song.title, song.artist, song.albumName.orEmpty(),
                AppSettings.lyricsSources.value,
            )
        }
    }
}
