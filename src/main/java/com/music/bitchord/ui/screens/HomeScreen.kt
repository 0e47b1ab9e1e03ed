/*
 * Renders the home feed as a scrolling list of horizontal shelves. HomeScreen collects the home
 * feed, the set of refreshing feeds and the load-more flag from the view model, and asks it once
 * to show the HOME feed. The list sits inside pull to refresh. A loading feed shows skeletons, a
 * failed one a message, and a loaded one a Shelf per entry followed by an item that asks for more
 * shelves. A tap on a Shelf card either plays the row's songs or opens that card's detail page.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.*
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.AppActions
import com.music.bitchord.R
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.UiState
import com.music.bitchord.data.toSongs
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.MainViewModel.Feed
import com.music.bitchord.ui.components.*

/** A titled row of cards: a song card plays the row's songs from it, another card opens its page. */
@Composable
fun Shelf(title: String, items: List<ShelfItem>, viewModel: MainViewModel, actions: AppActions) {
    SectionTitle(title)
    LazyRow(contentPadding = PaddingValues(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(items) { item ->
            Column(
                Modifier.width(140.dp).clickable {
                    // The start index is looked up by videoId in the converted song list, not
                    // taken from the card's position, so it indexes the same list that play
                    // receives. With no match, indexOfFirst gives -1.
                    val songs = items.toSongs()
                    // A videoId wins over a browseId, so an item carrying both plays; an item with
                    // neither does nothing.
                    if (item.videoId != null) actions.play(songs, songs.indexOfFirst { it.videoId == item.videoId })
                    else if (item.browseId != null) viewModel.openDetail(item.browseId, item.title, item.subtitle, item.thumbnailUrl)
                },
            ) {
                Artwork(item.thumbnailUrl, 140.dp)
                Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                Text(item.subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Home: the feed's shelves, more of them at the end of the list, pull to refresh and the settings entry. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(viewModel: MainViewModel, actions: AppActions, onSettings: () -> Unit) {
    val home by viewModel.home.collectAsStateWithLifecycle()
    val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()
    val loadingMore by viewModel.homeLoadingMore.collectAsStateWithLifecycle()
    // Keyed on Unit, so the feed is requested each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.show(Feed.HOME) }
    // The indicator spins only while HOME is among the refreshing feeds; refreshing another feed
    // leaves it still.
    PullToRefreshBox(Feed.HOME in refreshing, { viewModel.refresh(Feed.HOME) }, Modifier.fillMaxSize().statusBarsPadding()) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = LIST_BOTTOM) {
            item {
                Row(Modifier.fillMaxWidth().padding(start = PAGE_GUTTER, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.home), Modifier.weight(1f).padding(vertical = 8.dp), style = MaterialTheme.typography.displayLarge)
                    IconButton(onSettings) { Icon(Icons.Rounded.Settings, stringResource(R.string.settings)) }
                }
            }
            // Copied into a local so the when branches can smart cast the delegated state.
            when (val state = home) {
                UiState.Loading -> {
                    item(content = SkeletonsComposableSingletons.heroShelfItem)
                    items(3, itemContent = SkeletonsComposableSingletons.shelfItemWithIndex)
                }
                is UiState.Error -> item { MessageState(state.message) }
                is UiState.Success -> {
                    items(state.data) { Shelf(it.title, it.items, viewModel, actions) }
                    // This item is composed only once the list reaches its end. The effect starts
                    // when it enters composition or the shelf count changes, and it leaves
                    // composition while loadingMore is true. So each stretch of not loading at the
                    // end makes one request.
                    item { if (!loadingMore) LaunchedEffect(state.data.size) { viewModel.loadMoreHome() } }
                }
            }
        }
    }
}
