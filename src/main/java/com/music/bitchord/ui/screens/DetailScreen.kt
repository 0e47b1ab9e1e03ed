/*
 * Builds one LazyColumn over the theme's artwork wash: a header item with the page's artwork, text
 * lines and action buttons, then the songs by load state, the playlist's suggestions and the
 * related shelves. Ownership comes from the view model's owned-playlist map, which a check fills
 * for ids starting with VL, and mine gates rename, delete, per-track removal and suggestions. The
 * playlist record built from the page carries the id without the VL prefix for calls that change
 * the playlist, while the page id is passed along beside it.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.AppActions
import com.music.bitchord.R
import com.music.bitchord.data.model.*
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.*
import com.music.bitchord.ui.theme.themeArtworkPalette

/**
 * The page on top of the detail stack (album, playlist, artist, mood, local or downloads): its
 * songs and the actions the page offers. Save and subscribe show when the page knows their
 * state; rename, delete, removing tracks and the suggestions only on a playlist the user owns.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DetailScreen(page: DetailPage, viewModel: MainViewModel, actions: AppActions) {
    val owned by viewModel.ownedPlaylists.collectAsStateWithLifecycle()
    val id = page.browseId
    // Ownership is checked once per id and only for ids that start with VL.
    LaunchedEffect(id) { if (id.startsWith("VL")) viewModel.checkPlaylistOwnership(id) }
    // An id missing from the map counts as not owned, so owner actions stay hidden until the check
    // answers true.
    val mine = owned[id] == true
    // Example: page id VLabc gives playlistId abc; ids without the prefix pass through unchanged.
    val playlist = UserPlaylist(id.removePrefix("VL"), page.title, page.subtitle, page.thumbnailUrl)
    // Empty unless the songs loaded, so play, queue and download wait for a successful, non-empty
    // list.
    val songs = (page.songs as? UiState.Success)?.data.orEmpty()
    // Resolved once: index 0 is suggestions, 1 rename, 2 remove, reused below by index.
    val text = listOf(R.string.suggestions, R.string.rename, R.string.remove).map { stringResource(it) }
    // The theme's wash sits behind the page; the list scrolls over it.
    Box(Modifier.fillMaxSize()) { ArtworkWash(themeArtworkPalette()) }
    LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = LIST_BOTTOM) {
        item {
            IconButton(viewModel::closeDetail) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back)) }
            Column(Modifier.padding(horizontal = PAGE_GUTTER), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Artwork(page.thumbnailUrl, 180.dp)
                Text(page.title, style = MaterialTheme.typography.headlineMedium)
                // Only the present, non-blank lines show, in this order.
                listOfNotNull(page.subtitle, page.subscribersText, page.monthlyListensText, page.description).filter { it.isNotBlank() }
                    .forEach { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (songs.isNotEmpty()) {
                        Button({ actions.play(songs, 0) }) { Text(stringResource(R.string.play)) }
                        OutlinedButton({ actions.queue(songs, false) }) { Text(stringResource(R.string.add_to_queue)) }
                        // Download is offered only for ids starting with MPRE or VL.
                        if (id.startsWith("MPRE") || id.startsWith("VL")) OutlinedButton({ viewModel.downloadCollection(page) }) { Text(stringResource(R.string.download)) }
                    }
                    // Save shows only when the page has a library state and its label follows that
                    // state; subscribe below works the same way.
                    page.library?.let {
                        OutlinedButton({ viewModel.toggleSaved(id) }) { Text(stringResource(if (it.saved) R.string.saved else R.string.save)) }
                    }
                    page.subscription?.let {
                        OutlinedButton({ viewModel.toggleSubscription(id) }) { Text(stringResource(if (it.subscribed) R.string.subscribed else R.string.subscribe)) }
                    }
                    if (mine) {
                        // The name sheet opens with the current title, and the new name goes to
                        // the rename.
                        OutlinedButton({ actions.askName(text[1], page.title) { viewModel.renamePlaylistTo(playlist, it) } }) { Text(text[1]) }
                        OutlinedButton({ viewModel.deletePlaylist(playlist) }) { Text(stringResource(R.string.delete)) }
                    }
                }
            }
        }
        // Loading shows two placeholder items, an error one message, and success a row per song
        // whose tap plays the whole list from that index.
        when (val state = page.songs) {
            UiState.Loading -> {
                item(content = SkeletonsComposableSingletons.detailActionsItem)
                item(content = SkeletonsComposableSingletons.songsSectionItem)
            }
            is UiState.Error -> item { MessageState(state.message) }
            is UiState.Success -> itemsIndexed(state.data) { i, song ->
                ItemRow(song.title, song.artist, song.thumbnailUrl, { actions.play(state.data, i) }, { actions.menu(song) }) {
                    // Removal needs the song's entry id in the playlist, so rows without
                    // setVideoId get no remove button.
                    val entry = song.setVideoId
                    if (mine && entry != null) IconButton({ viewModel.removeFromPlaylist(playlist.playlistId, entry, song, id) }) {
                        Icon(Icons.Rounded.RemoveCircleOutline, text[2])
                    }
                }
            }
        }
        // Suggestions are listed only on an owned playlist; adding one uses the stripped playlist
        // id and the page id.
        if (mine) songSection(text[0], page.suggestedSongs, actions) { song ->
            IconButton({ viewModel.addSuggestedSong(playlist.playlistId, song, id) }) { Icon(Icons.Rounded.Add, stringResource(R.string.playlist_action)) }
        }
        // Each related shelf becomes its own list item after the songs.
        items(page.related) { Shelf(it.title, it.items, viewModel, actions) }
    }
}
