/*
 * Builds the app's root screen and connects it to playback. A MediaController to PlaybackService
 * is built asynchronously, and every batch of player events bumps `tick`, so views that read the
 * controller recompose. The screen shows, in order of priority, the settings, the top of the
 * detail stack or one of four tabs, with the mini player, floating bar and now-playing screen laid
 * over or beside them. Screens reach playback and sheets only through `AppActions`. The song menu,
 * playlist and name sheets are each shown while their state holder is non-null and closed by
 * setting it back to null.
 */
package com.music.bitchord

import android.app.Activity
import android.content.ComponentName
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.music.bitchord.data.model.*
import com.music.bitchord.download.Downloads
import com.music.bitchord.playback.*
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.*
import com.music.bitchord.ui.components.backdrop.backdrops.LayerBackdrop
import com.music.bitchord.ui.components.backdrop.backdrops.layerBackdrop
import com.music.bitchord.ui.player.NowPlayingScreen
import com.music.bitchord.ui.screens.*
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.launch

/** From this width on the now-playing screen is docked beside the pages instead of covering them. */
val DOCKED_WIDTH = 840.dp

/** What the screens ask of the app: [BitChordApp]'s handlers, bound to its controller and state. */
class AppActions(
    val play: (List<Song>, Int) -> Unit,
    /** Plays one song; autoplay brings its radio after it. */
    val playOne: (Song) -> Unit,
    /** Queues songs after the current one (true) or before autoplay's suggestions (false). */
    val queue: (List<Song>, Boolean) -> Unit,
    val menu: (Song) -> Unit,
    val addToPlaylist: (Song) -> Unit,
    /** Asks for a name (title, text to start from) and hands it on. */
    val askName: (String, String, (String) -> Unit) -> Unit,
)

/**
 * A pending request for a name: the sheet's title, its starting text, and the callback that
 * receives the entered name.
 */
private class NameRequest(val title: String, val initial: String, val onDone: (String) -> Unit)

/**
 * The app: four tabs under the floating bar, the detail stack over them, the settings, the song
 * menu and the now-playing screen, playing through one [MediaController] to [PlaybackService].
 * [compactWidth] decides whether the player is docked; [appBackdrop] records the pages for the
 * glass drawn over them.
 */
@Composable
fun BitChordApp(useDarkTheme: Boolean, compactWidth: Dp, appBackdrop: LayerBackdrop) {
    val context = LocalContext.current
    val view = LocalView.current
    val viewModel: MainViewModel = viewModel()
    val scope = rememberCoroutineScope()
    @Suppress("DEPRECATION") val clipboard = LocalClipboardManager.current
    // The status bar icons follow the app's theme, which may differ from the system's.
    SideEffect { (context as? Activity)?.let { WindowCompat.getInsetsController(it.window, view).isAppearanceLightStatusBars = !useDarkTheme } }

    /**
     * Null until the async build completes; every use goes through `?.`, `?.let` or a null check,
     * so nothing is sent to the player before it connects.
     */
    var controller by remember { mutableStateOf<MediaController?>(null) }
    /**
     * Read as a key in `remember` below and passed to NowPlayingScreen, so a player change
     * recomputes what depends on the controller.
     */
    var tick by remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        val future = MediaController.Builder(context, SessionToken(context, ComponentName(context, PlaybackService::class.java))).buildAsync()
        val listener = object : Player.Listener {
            // Called once per batch of events, so the counter counts batches, not single events.
            override fun onEvents(player: Player, events: Player.Events) { tick++ }
        }
        // Runs on the main executor, so setting Compose state happens on the main thread, and
        // `get()` runs only after the future has completed.
        future.addListener({ controller = future.get().also { it.addListener(listener) } }, ContextCompat.getMainExecutor(context))
        // Releases the controller when the app leaves composition, whether or not it was built
        // yet.
        onDispose { MediaController.releaseFuture(future) }
    }

    /**
     * For example, a `compactWidth` of 900.dp docks the player, while 600.dp shows the mini player
     * and a full-screen overlay instead.
     */
    val docked = compactWidth >= DOCKED_WIDTH
    val showNowPlaying = remember { mutableStateOf(false) }
    val openPlayer by PlayerDeepLink.openPlayer.collectAsStateWithLifecycle()
    LaunchedEffect(openPlayer) {
        if (openPlayer) showNowPlaying.value = true
        // Called on every run of the effect, including the first one with a false flag, so the
        // deep link is cleared once it has been seen.
        PlayerDeepLink.handled()
    }
    /**
     * Only the tab survives activity recreation; the other flags below use plain `remember` and
     * reset.
     */
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var settings by remember { mutableStateOf(false) }
    var menuSong by remember { mutableStateOf<Song?>(null) }
    var playlistSong by remember { mutableStateOf<Song?>(null) }
    var nameRequest by remember { mutableStateOf<NameRequest?>(null) }
    // Counts play requests, so that a radio still loading for an older one drops its result.
    val playRequestGeneration = remember { mutableIntStateOf(0) }
    /**
     * These holders are passed into startRadio and switchAudioVersion, so their values outlive
     * each coroutine launched from the menu.
     */
    val activeRadioSeed = remember { mutableStateOf<Pair<String, String>?>(null) }
    val switchingAudioVersion = remember { mutableStateOf(false) }
    val convertedFromVideo = remember { mutableStateOf<Song?>(null) }
    val convertedAudioId = remember { mutableStateOf<String?>(null) }

    /**
     * Rebuilt when `docked` changes, because the handlers capture it. `controller` is a delegated
     * local that is read when a handler runs, so the handlers see the controller once it connects
     * without being keyed on it.
     */
    val actions = remember(docked) {
        // The trailing `Unit` gives the lambda a Unit result instead of the Job, matching
        // `AppActions.play` and the `play` handed to queueSongs.
        val play = { songs: List<Song>, index: Int ->
            playRequestGeneration.intValue++
            scope.launch { playSongsAndShow(controller, songs, index, docked, showNowPlaying) }
            Unit
        }
        AppActions(
            play,
            {
                // Playing one song also bumps the generation, while queueing does not.
                playRequestGeneration.intValue++
                playRadio(controller, it, docked, showNowPlaying)
            },
            { songs, next -> queueSongs(controller, play, songs, next, context) },
            {
                // Setting `menuSong` opens the menu sheet below. The menu requested here is
                // matched to this song by video id when it arrives.
                menuSong = it
                viewModel.openSongMenu(it.videoId)
            },
            {
                // Reloads the playlists every time the chooser opens.
                playlistSong = it
                viewModel.loadPlaylists()
            },
            { title, initial, done -> nameRequest = NameRequest(title, initial, done) },
        )
    }
    val stack by viewModel.detailStack.collectAsStateWithLifecycle()
    /**
     * Null when there is no controller yet or no current item, which hides the mini player and the
     * docked player.
     */
    val current = remember(tick, controller) { controller?.currentMediaItem?.toSong() }
    /**
     * Settings closes before the detail stack is popped. The now-playing handler below is
     * registered later, so it handles back first while that screen is open.
     */
    BackHandler(settings || stack.isNotEmpty()) { if (settings) settings = false else viewModel.closeDetail() }
    BackHandler(showNowPlaying.value) { showNowPlaying.value = false }
    val hazeState = remember { HazeState() }
    /**
     * The order must match the tab indices 0–3 tested in the `when` below.
     */
    val tabs = listOf(
        BottomTab(stringResource(R.string.home), Icons.Rounded.Home),
        BottomTab(stringResource(R.string.explore), Icons.Rounded.Explore),
        BottomTab(stringResource(R.string.library), Icons.Rounded.LibraryMusic),
        BottomTab(stringResource(R.string.search), Icons.Rounded.Search),
    )

    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                // Only the pages are recorded for the glass and haze effects, not the bar or mini
                // player drawn over them.
                Box(Modifier.fillMaxSize().layerBackdrop(appBackdrop).hazeSource(hazeState)) {
                    // `tab` is kept while settings or a detail page covers it, so closing them
                    // returns to the same tab.
                    when {
                        settings -> SettingsScreen(viewModel) { settings = false }
                        stack.isNotEmpty() -> DetailScreen(stack.last(), viewModel, actions)
                        tab == 0 -> HomeScreen(viewModel, actions) { settings = true }
                        tab == 1 -> ExploreScreen(viewModel, openMoodGenreRef(viewModel))
                        tab == 2 -> LibraryScreen(viewModel, actions)
                        else -> SearchScreen(
                            viewModel, actions, onQueryChangeRef(viewModel), searchForRef(viewModel),
                            searchForSuggestionRef(viewModel), onFilterChangeRef(viewModel), removeSearchRef(viewModel),
                        )
                    }
                }
                // Settings hides both the mini player and the tab bar.
                if (!settings) {
                    Column(Modifier.align(Alignment.BottomCenter)) {
                        // The playing song, a tap away from the now-playing screen.
                        if (current != null && !docked) {
                            // The mini row shows only when undocked, because a docked player
                            // already sits beside the pages.
                            Surface(Modifier.padding(PAGE_GUTTER, 6.dp), RoundedCornerShape(14.dp), tonalElevation = 6.dp) {
                                ItemRow(current.title, current.artist, current.thumbnailUrl, { showNowPlaying.value = true })
                            }
                        }
                        FloatingBottomBar(tabs, tab, {
                            tab = it
                            // Switching tabs empties the detail stack; with three details open,
                            // `closeDetail` runs three times.
                            repeat(stack.size) { viewModel.closeDetail() }
                        }, hazeState)
                    }
                }
            }
            // The docked player has no close callback and stays while a song is current.
            controller?.let { if (docked && current != null) NowPlayingScreen(it, tick, viewModel, actions.menu, null, Modifier.width(400.dp)) }
        }
        // Drawn after the Row, so it covers the pages and the bar.
        controller?.let { if (showNowPlaying.value && !docked) NowPlayingScreen(it, tick, viewModel, actions.menu, { showNowPlaying.value = false }) }

        menuSong?.let { song ->
            val likes by viewModel.likeStatuses.collectAsStateWithLifecycle()
            // Any status other than LIKE counts as not liked, so the button then offers to like.
            val liked = likes[song.videoId] == LikeStatus.LIKE
            // A snapshot of the controller, so every check and launched action in this sheet uses
            // the same instance.
            val c = controller
            // Uses the plural string with a quantity of 1 and the argument 1, giving the one-song
            // wording.
            val toast = { id: Int -> Toast.makeText(context, context.resources.getQuantityString(id, 1, 1), Toast.LENGTH_SHORT).show() }
            Sheet({ menuSong = null }) {
                @Composable
                fun item(text: Int, action: () -> Unit) = SheetItem(stringResource(text)) {
                    // The sheet closes before the chosen action runs.
                    menuSong = null
                    action()
                }
                Text(song.title, Modifier.padding(PAGE_GUTTER, 8.dp), style = MaterialTheme.typography.titleMedium)
                // The menu stays open on a like, so that the changed state shows in it.
                SheetItem(stringResource(if (liked) R.string.remove_like else R.string.like)) {
                    viewModel.rate(song.videoId, if (liked) LikeStatus.INDIFFERENT else LikeStatus.LIKE)
                }
                item(R.string.play_next) {
                    scope.launch { playNextSong(c, song) }
                    toast(R.plurals.songs_will_play_next)
                }
                item(R.string.add_to_queue) {
                    scope.launch { addSongToQueue(c, song) }
                    toast(R.plurals.songs_added_to_queue)
                }
                item(R.string.playlist_action) { actions.addToPlaylist(song) }
                val songMenu by viewModel.songMenu.collectAsStateWithLifecycle()
                // Offers the library toggle only once the loaded menu belongs to this song and
                // carries a library token, so a menu left from an earlier song never shows.
                songMenu?.takeIf { it.videoId == song.videoId }?.let { menu ->
                    menu.libraryToken?.let { item(if (menu.inLibrary) R.string.remove_from_library else R.string.add_to_library) { viewModel.setLibraryStatus(it) } }
                }
                if (c != null) item(R.string.start_radio) {
                    // The new generation is passed along with its holder, so startRadio can
                    // compare its own request with later ones.
                    val request = ++playRequestGeneration.intValue
                    // The media ids of the queue items that did not come from autoplay, in queue
                    // order.
                    val manualQueue = (0 until c.mediaItemCount).map { c.getMediaItemAt(it) }.filter { !it.fromAutoplay }.map { it.mediaId }
                    scope.launch { startRadio(song, request, context, c, manualQueue, docked, playRequestGeneration, activeRadioSeed, showNowPlaying) }
                }
                item(R.string.download) { Downloads.download(context, song) }
                // Offered only for a video that is the current item, and the current index is
                // passed along.
                if (c != null && song.isVideo && c.currentMediaItem?.mediaId == song.videoId) item(R.string.audio_version) {
                    scope.launch { switchAudioVersion(song, c, c.currentMediaItemIndex, switchingAudioVersion, convertedFromVideo, convertedAudioId) }
                }
                item(R.string.copy_track_log) { scope.launch { copyTrackLog(song, clipboard, context) } }
            }
        }
        playlistSong?.let { song ->
            val playlists by viewModel.playlists.collectAsStateWithLifecycle()
            val newPlaylist = stringResource(R.string.new_playlist)
            Sheet({ playlistSong = null }) {
                SheetItem(newPlaylist) {
                    playlistSong = null
                    // The sheet closes first, then the name sheet opens; the name given creates a
                    // private playlist that starts with this song.
                    nameRequest = NameRequest(newPlaylist, "") { viewModel.createPlaylist(it, PlaylistPrivacy.PRIVATE, song) }
                }
                // The list may still hold an earlier load until `loadPlaylists` finishes, and it
                // then recomposes.
                playlists.forEach {
                    SheetItem(it.title) {
                        playlistSong = null
                        viewModel.addToPlaylist(it, song)
                    }
                }
            }
        }
        // Drawn last, so it sits above the other sheets; dismissing it clears the request.
        nameRequest?.let { NameSheet(it.title, it.initial, it.onDone) { nameRequest = null } }
    }
}
