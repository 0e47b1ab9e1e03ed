/*
 * Builds the library page from the view model's library and history states, and asks the view
 * model once on entry to show the LIBRARY feed. A title and a row of two buttons lead the list:
 * one asks for a name and creates a private playlist, the other reveals and loads the history.
 * Once revealed, the history sits above the library's shelves, liked songs and songs.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.AppActions
import com.music.bitchord.R
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.*

/** Library: its shelves (the playlists among them), liked and added songs, and on request the history. */
@Composable
fun LibraryScreen(viewModel: MainViewModel, actions: AppActions) {
    val library by viewModel.library.collectAsStateWithLifecycle()
    val history by viewModel.history.collectAsStateWithLifecycle()
    // Saveable, so a revealed history stays shown across activity recreation.
    var showHistory by rememberSaveable { mutableStateOf(false) }
    // Read during composition because the askName callback below is not composable and cannot read
    // resources.
    val newPlaylist = stringResource(R.string.new_playlist)
    // Indices used below: 0 is history, 1 liked songs, 2 songs.
    val titles = listOf(R.string.history, R.string.liked_songs, R.string.songs).map { stringResource(it) }
    LaunchedEffect(Unit) { viewModel.show(MainViewModel.Feed.LIBRARY) }
    LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = LIST_BOTTOM) {
        item(content = `ComposableSingletons$LibraryScreenKt`.titleItem)
        item {
            Row(Modifier.padding(horizontal = PAGE_GUTTER)) {
                TextButton({ actions.askName(newPlaylist, "") { viewModel.createPlaylist(it, PlaylistPrivacy.PRIVATE) } }) { Text(newPlaylist) }
                // The flag only controls visibility; the view model call does the loading.
                TextButton({ showHistory = true; viewModel.showHistory() }) { Text(titles[0]) }
            }
        }
        if (showHistory) when (val state = history) {
            UiState.Loading -> item(content = SkeletonsComposableSingletons.sectionHeaderItem)
            is UiState.Error -> item { MessageState(state.message) }
            is UiState.Success -> songSection(titles[0], state.data, actions)
        }
        when (val state = library) {
            UiState.Loading -> {
                item(content = SkeletonsComposableSingletons.shelfItemFirst)
                item(content = SkeletonsComposableSingletons.shelfItemPlain)
            }
            is UiState.Error -> item { MessageState(state.message) }
            is UiState.Success -> {
                // songSection adds nothing for an empty list, so an empty liked or songs list
                // shows no title either.
                items(state.data.shelves) { Shelf(it.title, it.items, viewModel, actions) }
                songSection(titles[1], state.data.likedSongs, actions)
                songSection(titles[2], state.data.songs, actions)
            }
        }
    }
}
