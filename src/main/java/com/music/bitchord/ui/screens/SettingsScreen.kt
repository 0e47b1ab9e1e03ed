/*
 * Drives the settings pages. SettingsScreen keeps the open page in saved state, draws a back arrow
 * and a title, and swaps in the main list or one subpage, with the lyrics sources dialog drawn
 * over everything. The main list reads AppSettings flows and writes each change straight back
 * through their setters, so the rows show the stored values. The subpages cover the account and
 * scrobbling, Discord presence, the music sources with drag reordering and an address editor, and
 * the local music and downloads lists, which share one select-and-delete grid. Slow work such as
 * backups, cache clearing, update download, login, source identification and deletion runs in
 * coroutines of the composition's scope.
 */
package com.music.bitchord.ui.screens

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.R
import com.music.bitchord.data.LocalMediaRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.DownloadQuality
import com.music.bitchord.data.settings.ThemeMode
import com.music.bitchord.data.sources.SourceConfig
import com.music.bitchord.data.sources.SourceHealth
import com.music.bitchord.data.sources.SourceKind
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.deleteDownloadCollection
import com.music.bitchord.deleteSelectedDownloads
import com.music.bitchord.download.DownloadedCollection
import com.music.bitchord.download.Downloads
import com.music.bitchord.downloadUpdateApk
import com.music.bitchord.playback.AudioCache
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.LyricsSourcesDialog
import com.music.bitchord.ui.components.PAGE_GUTTER
import dev.chrisbanes.haze.HazeState
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each page's title string is shown in the header while that page is open.
 */
private enum class SettingsPage(@StringRes val title: Int) {
    MAIN(R.string.settings),
    ACCOUNT(R.string.account_and_scrobbling),
    DISCORD(R.string.discord),
    SOURCES(R.string.music_sources),
    LOCAL(R.string.local_music),
    DOWNLOADS(R.string.downloads),
}

/**
 * Bytes in a mebibyte, 1,048,576. The cache limit is stored in bytes and shown in these units.
 */
private const val MB = 1024L * 1024
private val LocalSingletons = `ComposableSingletons$LocalMusicScreenKt`

/** The settings pages, reached from the app's settings entry; [onBack] leaves them. */
@Composable
fun SettingsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // Saveable, so the open page survives activity recreation; enum values can be saved because
    // they are serializable.
    var page by rememberSaveable { mutableStateOf(SettingsPage.MAIN) }
    // Plain remember, so the lyrics sources dialog starts closed again after recreation.
    var lyricsSources by remember { mutableStateOf(false) }
    // Back leaves a page for the list first, then settings.
    val back = { if (page == SettingsPage.MAIN) onBack() else page = SettingsPage.MAIN }
    // System back runs the same lambda as the arrow, so the two behave the same.
    BackHandler(onBack = back)
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(back) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back)) }
                Text(stringResource(page.title), style = MaterialTheme.typography.titleLarge)
            }
            when (page) {
                // The main list only reports choices; the page and dialog state stay here.
                SettingsPage.MAIN -> SettingsList({ page = it }, { lyricsSources = true })
                SettingsPage.ACCOUNT -> AccountAndScrobblingScreen(viewModel)
                SettingsPage.DISCORD -> DiscordScreen()
                SettingsPage.SOURCES -> MusicSourcesScreen()
                SettingsPage.LOCAL -> LocalMusicScreen(viewModel)
                SettingsPage.DOWNLOADS -> DownloadsScreen()
            }
        }
        // HazeState is remembered inside the condition, so each opening of the dialog gets a new
        // one.
        if (lyricsSources) LyricsSourcesDialog(remember { HazeState() }, { lyricsSources = false })
    }
}

/** The entry after [current], wrapping round: a tap on a choice row steps through the choices. */
private fun <T> List<T>.after(current: T) = this[(indexOf(current) + 1) % size]

@Composable
private fun SwitchRow(icon: ImageVector, @StringRes title: Int, setting: StateFlow<Boolean>, set: (Boolean) -> Unit) {
    val on by setting.collectAsStateWithLifecycle()
    // A tap on the row flips the collected value, while the switch reports its own new value; both
    // go to the same setter.
    SettingsRow(icon, stringResource(title), onClick = { set(!on) }, trailing = { Switch(on, set) })
    RowDivider()
}

@Composable
private fun Field(value: String, onValueChange: (String) -> Unit, @StringRes label: Int, hidden: Boolean = false) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER),
        label = { Text(stringResource(label)) },
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsList(open: (SettingsPage) -> Unit, openLyricsSources: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val theme by AppSettings.themeMode.collectAsStateWithLifecycle()
    val highPerformance by AppSettings.highPerformanceMode.collectAsStateWithLifecycle()
    val refreshRate by AppSettings.performanceRefreshRate.collectAsStateWithLifecycle()
    // Whole mebibytes by integer division: a limit of 536,870,912 bytes shows as 512 MB.
    val cacheMb = AppSettings.audioCacheLimitBytes.collectAsStateWithLifecycle().value / MB
    val quality by AppSettings.downloadQuality.collectAsStateWithLifecycle()
    // Null keeps the row's subtitle empty until an action reports something.
    var cacheStatus by remember { mutableStateOf<String?>(null) }
    var updateStatus by remember { mutableStateOf<String?>(null) }
    // Held as MutableState objects so the backup functions can write their outcome into them; an
    // empty string means there is nothing to show.
    val exportStatus = remember { mutableStateOf("") }
    val importStatus = remember { mutableStateOf("") }
    // A null URI means the picker was cancelled, so nothing is written.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { exportBackup(context, uri, exportStatus) }
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importBackup(context, uri, importStatus) }
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The subtitle is the enum name in lower case with a capital first letter, so NAME shows
        // as Name. A tap moves to the next theme, wrapping round to the first.
        SettingsRow(Icons.Rounded.Palette, stringResource(R.string.theme), theme.name.lowercase().replaceFirstChar(Char::uppercase), onClick = {
            AppSettings.setThemeMode(ThemeMode.entries.after(theme))
        })
        RowDivider()
        SwitchRow(Icons.Rounded.Speed, R.string.high_performance, AppSettings.highPerformanceMode, AppSettings::setHighPerformanceMode)
        // Enabled only in high performance mode. Taps cycle through 60, 90, 120 and 144 and back
        // to 60. A stored rate outside the list gives indexOf -1, so the next tap picks 60.
        SettingsRow(Icons.Rounded.Speed, stringResource(R.string.refresh_rate), "$refreshRate Hz", highPerformance, {
            AppSettings.setPerformanceRefreshRate(listOf(60, 90, 120, 144).after(refreshRate))
        })
        RowDivider()
        SwitchRow(Icons.Rounded.Water, R.string.liquid_glass, AppSettings.liquidGlass, AppSettings::setLiquidGlass)
        SwitchRow(Icons.Rounded.BlurOff, R.string.reduce_blur, AppSettings.reduceDynamicBlur, AppSettings::setReduceDynamicBlur)
        SwitchRow(Icons.Rounded.Animation, R.string.reduce_animation, AppSettings.reduceAnimation, AppSettings::setReduceAnimation)
        SettingsRow(Icons.Rounded.Storage, stringResource(R.string.audio_cache), "$cacheMb MB")
        // The slider works in MB and stores bytes. With 14 steps over 256 to 4096 it has 16 stops
        // 256 MB apart, so a drag to 1024 stores 1024 × 1,048,576 bytes.
        Slider(
            cacheMb.toFloat(), { AppSettings.setAudioCacheLimitBytes(it.roundToLong() * MB) }, Modifier.padding(horizontal = PAGE_GUTTER),
            steps = 14,
            track = { SliderDefaults.Track(it, drawTick = SliderTrackDraw) },
            valueRange = 256f..4096f,
        )
        SettingsRow(Icons.Rounded.Storage, stringResource(R.string.clear_cache), cacheStatus, onClick = {
            scope.launch {
                // The cache opens with the playback service; settings may come first.
                AudioCache.init(context.applicationContext)
                // The status changes only when clear calls the given callback.
                AudioCache.clear { cacheStatus = context.getString(R.string.cache_cleared) }
            }
        })
        RowDivider()
        // A tap steps to the next download quality, wrapping round.
        SettingsRow(Icons.Rounded.Download, stringResource(R.string.download_quality), quality.label, onClick = {
            AppSettings.setDownloadQuality(DownloadQuality.entries.after(quality))
        })
        RowDivider()
        SwitchRow(Icons.Rounded.Autorenew, R.string.autoplay, AppSettings.autoplay, AppSettings::setAutoplay)
        SwitchRow(Icons.Rounded.Repeat, R.string.dont_repeat_suggestions, AppSettings.dontRepeatSuggestions, AppSettings::setDontRepeatSuggestions)
        // One row per subpage, in this order; each row opens its page through open.
        listOf(
            Icons.Rounded.AccountCircle to SettingsPage.ACCOUNT,
            Icons.Rounded.Forum to SettingsPage.DISCORD,
            Icons.Rounded.LibraryMusic to SettingsPage.SOURCES,
            Icons.Rounded.PhoneAndroid to SettingsPage.LOCAL,
            Icons.Rounded.Download to SettingsPage.DOWNLOADS,
        ).forEach { (icon, target) ->
            SettingsRow(icon, stringResource(target.title), onClick = { open(target) })
            RowDivider()
        }
        SettingsRow(Icons.Rounded.Lyrics, stringResource(R.string.lyrics_sources), onClick = openLyricsSources)
        RowDivider()
        // An empty status becomes null so the row shows no subtitle.
        SettingsRow(Icons.Rounded.Upload, stringResource(R.string.export_backup), exportStatus.value.ifEmpty { null }, onClick = {
            exporter.launch("bitchord-backup.json")
        })
        RowDivider()
        // The picker is limited to JSON documents.
        SettingsRow(Icons.Rounded.Download, stringResource(R.string.import_backup), importStatus.value.ifEmpty { null }, onClick = {
            importer.launch(arrayOf("application/json"))
        })
        RowDivider()
        SettingsRow(Icons.Rounded.SystemUpdate, stringResource(R.string.download_update), updateStatus, onClick = {
            scope.launch {
                // runCatching turns a success into a null status, which clears any old message,
                // and a failure into its message or the generic error text.
                updateStatus = runCatching { downloadUpdateApk(context) }.exceptionOrNull()
                    ?.let { it.message ?: context.getString(R.string.unknown_error) }
            }
        })
    }
}

/**
 * The signed-in account with its channels, and scrobbling. Without a Last.fm API key both
 * services stay the disabled rows; with one, Last.fm logs in through a dialog and ListenBrainz
 * takes the user token its submissions send.
 */
@Composable
fun AccountAndScrobblingScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The account, sessions and selected channel come from the view model; the Last.fm and
    // ListenBrainz values come from AppSettings.
    val account by viewModel.account.collectAsStateWithLifecycle()
    val sessions by viewModel.googleAccounts.collectAsStateWithLifecycle()
    val channel by viewModel.selectedChannelName.collectAsStateWithLifecycle()
    val apiKey by AppSettings.lastfmApiKey.collectAsStateWithLifecycle()
    val secret by AppSettings.lastfmSecret.collectAsStateWithLifecycle()
    val token by AppSettings.listenBrainzToken.collectAsStateWithLifecycle()
    // These dialog states are plain MutableState objects so lastfmLogin can update them from its
    // coroutine; they are not saved across recreation.
    val showLogin = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // With no account, the row reads not signed in and has no subtitle.
        SettingsRow(Icons.Rounded.AccountCircle, account?.name ?: stringResource(R.string.not_signed_in), account?.email)
        // Channels come from the stored session whose email matches the account; if none matches,
        // no channels are listed. A channel is marked selected when its name equals the selected
        // channel name, so channels sharing a name are all marked.
        sessions.firstOrNull { it.email == account?.email }?.profiles.orEmpty().forEach {
            SettingsRow(Icons.Rounded.Person, it.name, stringResource(R.string.selected).takeIf { _ -> it.name == channel })
        }
        RowDivider()
        // Each keystroke is written straight to AppSettings.
        Field(apiKey, AppSettings::setLastfmApiKey, R.string.lastfm_api_key)
        Field(secret, AppSettings::setLastfmSecret, R.string.lastfm_secret)
        // A blank key, empty or whitespace only, shows the disabled scrobbling rows instead of the
        // login and token controls.
        if (apiKey.isBlank()) {
            `ComposableSingletons$AccountAndScrobblingScreenKt`.disabledScrobblingRows()
        } else {
            // Shows the username only while Last.fm is enabled. A tap clears any earlier error and
            // opens the login dialog.
            SettingsRow(Icons.Rounded.History, "Last.fm", AppSettings.lastfmUsername.takeIf { AppSettings.lastfmEnabled }, onClick = {
                error.value = ""
                showLogin.value = true
            })
            RowDivider()
            SettingsRow(Icons.Rounded.Cloud, "ListenBrainz")
            Field(token, AppSettings::setListenBrainzToken, R.string.listenbrainz_token)
        }
    }
    // Dismissing only hides the dialog; the typed username and password stay for the next opening.
    if (showLogin.value) AlertDialog(
        onDismissRequest = { showLogin.value = false },
        text = {
            Column {
                Field(username.value, { username.value = it }, R.string.username)
                Field(password.value, { password.value = it }, R.string.password, hidden = true)
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton({
                // Loading is set before the coroutine starts, which disables the button, so a
                // second tap cannot start another login while this one runs.
                loading.value = true
                scope.launch { lastfmLogin(context, username, password, showLogin, error, loading) }
            }, enabled = !loading.value) { Text(stringResource(R.string.log_in)) }
        },
    )
}

/**
 * Discord presence: the token warning until dismissed, token entry while none is stored; with a
 * token the playback service connects, and disconnect forgets it.
 */
@Composable
fun DiscordScreen() {
    val token by AppSettings.discordToken.collectAsStateWithLifecycle()
    val dismissed by AppSettings.discordInfoDismissed.collectAsStateWithLifecycle()
    var input by remember { mutableStateOf("") }
    Column {
        // The warning notice stays visible until the dismissed flag is stored, and then animates
        // out.
        AnimatedVisibility(!dismissed, content = `ComposableSingletons$DiscordScreenKt`.tokenWarningNotice)
        // A blank stored token shows token entry; any other token shows the presence switch and
        // the disconnect row.
        if (token.isBlank()) {
            Field(input, { input = it }, R.string.discord_token, hidden = true)
            // The input is trimmed before saving, and the button is enabled only for non-blank
            // input. Once a token is saved it is no longer blank, so this page switches to the
            // connected rows.
            TextButton({ AppSettings.setDiscordToken(input.trim()) }, Modifier.padding(horizontal = PAGE_GUTTER), input.isNotBlank()) {
                Text(stringResource(R.string.connect))
            }
        } else {
            SwitchRow(Icons.Rounded.Forum, R.string.discord_presence, AppSettings.discordEnabled, AppSettings::setDiscordEnabled)
            `ComposableSingletons$DiscordScreenKt`.disconnectRow()
        }
    }
}

// A failure's reason says what failed ("HTTP 401", "Connection refused").
private fun SourceHealth.describe(context: Context) = when (this) {
    is SourceHealth.Ok -> context.getString(R.string.source_online, detail.orEmpty())
    is SourceHealth.Rejected -> reason
    is SourceHealth.Unreachable -> reason
}

/**
 * The music sources in the user's order with their manifest names and health; the handle drags
 * a source to another place, a tap on a source with an address opens the editor.
 */
@Composable
fun MusicSourcesScreen() {
    val context = LocalContext.current
    // A snapshot of the registry's configs, reloaded after the editor closes and replaced after a
    // reorder.
    var configs by remember { mutableStateOf(SourceRegistry.configs()) }
    var editing by remember { mutableStateOf<SourceConfig?>(null) }
    // While a config is being edited, the editor replaces the whole page and the return skips the
    // list. The config counts as new when no stored config shares its id. Closing the editor
    // clears editing and reloads the configs.
    editing?.let { config ->
        SourceEditor(config, configs.none { it.id == config.id }) {
            editing = null
            configs = SourceRegistry.configs()
        }
        return
    }
    // Keyed on configs, so the order shown during a drag starts from the committed list, and
    // resets to it, whenever configs changes.
    val liveOrder = remember(configs) { mutableStateOf(configs) }
    // This drag state is shared by every row's handler.
    val dragged = remember { mutableStateOf<String?>(null) }
    val totalDrag = remember { mutableFloatStateOf(0f) }
    val startIndex = remember { mutableIntStateOf(0) }
    val pitch = remember { mutableFloatStateOf(0f) }
    val lockedPitch = remember { mutableFloatStateOf(0f) }
    // Persists the order first, then updates configs, which resets liveOrder and rebuilds the
    // source map.
    val onReorder = { order: List<SourceConfig> ->
        SourceRegistry.reorder(order)
        configs = order
    }
    // Only enabled, complete sources are made, so only they have a health and a manifest.
    val sources = remember(configs) { SourceRegistry.active().associateBy { it.configId } }
    Column {
        // key ties each row's produced state and pointer input to its config id, so they move with
        // the row when the order changes.
        liveOrder.value.forEach { config ->
            key(config.id) {
                val source = sources[config.id]
                // Both values start null and are produced again when the source changes. A row
                // without a source keeps no subtitle, and its name falls back to displayName.
                val health by produceState<String?>(null, source) { value = source?.let { musicSourceHealth(it).describe(context) } }
                val name by produceState<String?>(null, source) { value = source?.let { manifestNameOf(it) } }
                val handler = ReorderableAddonsDragHandler(config, dragged, totalDrag, liveOrder, startIndex, pitch, lockedPitch, onReorder, configs)
                // pitch holds the height in pixels last reported by any row.
                Column(Modifier.onSizeChanged { pitch.floatValue = it.height.toFloat() }) {
                    // Only kinds that need a server can be tapped; for the others takeIf yields
                    // null and the row is not clickable.
                    SettingsRow(Icons.Rounded.LibraryMusic, name ?: config.displayName, health, onClick = { editing = config }.takeIf { config.kind.needsServer }) {
                        Icon(
                            Icons.Rounded.DragHandle, stringResource(R.string.drag_to_reorder),
                            Modifier.pointerInput(config.id, configs) { handler.invoke(this) },
                        )
                    }
                }
            }
        }
        // Opens the editor with a new config of the ADDON kind.
        TextButton({ editing = SourceConfig(kind = SourceKind.ADDON) }, Modifier.padding(horizontal = PAGE_GUTTER)) {
            Text(stringResource(R.string.add_source))
        }
    }
}

/** Identifies what the typed address serves and probes it; only an identified source is saved. */
@Composable
private fun SourceEditor(config: SourceConfig, isNew: Boolean, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val url = remember { mutableStateOf(config.baseUrl) }
    // Null until an identification succeeds; Save stays disabled while it is null.
    var found by remember { mutableStateOf<SourceConfig?>(null) }
    var status by remember { mutableStateOf("") }
    Column {
        Field(url.value, { url.value = it }, R.string.source_url)
        Text(status, Modifier.padding(horizontal = PAGE_GUTTER))
        Row(Modifier.padding(horizontal = PAGE_GUTTER)) {
            TextButton({
                scope.launch {
                    // A success stores the identified config and shows its kind label with the
                    // result of a fresh health probe, as in "label · reason". A failure clears
                    // found and shows the error message or the generic text.
                    val identified = identifySource(url, config, isNew)
                    found = identified.getOrNull()
                    status = identified.fold(
                        { "${it.kind.label} · ${probeSourceHealth(it).describe(context)}" },
                        { it.message ?: context.getString(R.string.unknown_error) },
                    )
                }
            }) { Text(stringResource(R.string.identify)) }
            TextButton({
                // Saves the identified config, not the one passed in, then closes the editor.
                SourceRegistry.save(found!!)
                onDone()
            }, enabled = found != null) { Text(stringResource(R.string.save)) }
            // Cancel saves nothing, though onDone still reloads the configs.
            TextButton(onDone) { Text(stringResource(R.string.cancel)) }
        }
    }
}

/**
 * [songs] under what [above] adds; a tap selects a song, select all takes every one, and delete
 * hands the selection to [onDelete].
 */
@Composable
private fun SongSelection(songs: List<Song>, onDelete: suspend (List<Song>) -> Unit, above: LazyGridScope.() -> Unit) {
    val scope = rememberCoroutineScope()
    // The selection is held as videoIds, so songs sharing an id are selected together.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    Column {
        Row(Modifier.padding(horizontal = PAGE_GUTTER), verticalAlignment = Alignment.CenterVertically) {
            // Selects every song, replacing the current selection.
            IconButton({ selected = songs.map { it.videoId }.toSet() }, content = LocalSingletons.selectAllIcon)
            if (selected.isNotEmpty()) {
                TextButton({
                    // The chosen songs are taken before the selection is cleared, and the deletion
                    // runs afterwards in the coroutine.
                    val chosen = songs.filter { it.videoId in selected }
                    selected = emptySet()
                    scope.launch { onDelete(chosen) }
                }, content = LocalSingletons.deleteButtonContent)
                TextButton({ selected = emptySet() }, content = LocalSingletons.cancelButtonContent)
            }
        }
        // Two columns, so what above adds can sit two per line, while each song spans the full
        // line.
        LazyVerticalGrid(GridCells.Fixed(2)) {
            above()
            // The videoIds are the lazy keys, so each must be unique within songs.
            items(songs, { it.videoId }, { GridItemSpan(maxLineSpan) }) { song ->
                val on = song.videoId in selected
                ListItem(
                    { Text(song.title) },
                    Modifier.clickable { selected = if (on) selected - song.videoId else selected + song.videoId },
                    supportingContent = { Text(song.artist) },
                    trailingContent = LocalSingletons.selectedIcon.takeIf { on },
                )
            }
        }
    }
}

/** The device's music: its albums as tiles, then its songs to select and delete. */
@Composable
fun LocalMusicScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    // Each increment relaunches the load below.
    var reload by remember { mutableIntStateOf(0) }
    var songs by remember { mutableStateOf(emptyList<Song>()) }
    // Runs whether or not permission was granted: it reloads the list and tells the view model.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        reload++
        viewModel.onStoragePermissionResult()
    }
    // Loads on entry and again after every reload bump, replacing the whole list.
    LaunchedEffect(reload) { songs = LocalMediaRepository.getLocalMusic(context) }
    // Songs without an album are left out. groupBy keeps the order of first appearance, and every
    // group has at least one song, so tracks[0] below exists.
    val albums = songs.filter { it.albumName != null }.groupBy { it.albumName!! }.toList()
    SongSelection(songs, { chosen ->
        withContext(Dispatchers.IO) { chosen.forEach { context.contentResolver.delete(Uri.parse(it.localUri), null, null) } }
        reload++
    }) {
        // Shown only without storage permission, across both columns. Android 13 and later ask for
        // READ_MEDIA_AUDIO; earlier versions ask for READ_EXTERNAL_STORAGE.
        if (!LocalMediaRepository.hasStoragePermission(context)) item(span = { GridItemSpan(maxLineSpan) }) {
            SettingsRow(Icons.Rounded.Folder, stringResource(R.string.storage_required_read), onClick = {
                ask.launch(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE)
            })
        }
        if (albums.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }, content = LocalSingletons.noAlbumsGridItem)
        // Album tiles take one cell each, two per line, with the first track's artist under the
        // album name.
        items(albums) { (album, tracks) -> ListItem({ Text(album) }, supportingContent = { Text(tracks[0].artist) }) }
    }
}

/** The saved collections, each deleted whole, above the saved songs to select and delete. */
@Composable
fun DownloadsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saved by Downloads.saved.collectAsStateWithLifecycle()
    val records by Downloads.collections.collectAsStateWithLifecycle()
    // Reloaded from Downloads whenever the saved flow emits a new value.
    val songs by produceState(emptyList<Song>(), saved) { value = Downloads.getDownloadedSongs(context) }
    // Reloaded when either the saved flow or the collection records flow changes.
    val collections by produceState(emptyList<DownloadedCollection>(), saved, records) {
        value = Downloads.getDownloadedCollections(context)
    }
    SongSelection(songs, { deleteSelectedDownloads(it, context) }) {
        items(collections, span = { GridItemSpan(maxLineSpan) }) {
            // Deletes the whole collection by its id.
            DestructiveRow(stringResource(R.string.delete_collection, it.title)) { scope.launch { deleteDownloadCollection(context, it.id) } }
        }
    }
}
