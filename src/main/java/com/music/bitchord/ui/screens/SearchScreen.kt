/*
 * Holds the list pieces the screens share, and the search page. Artwork, ItemRow, SectionTitle and
 * songSection give every list the same artwork, gutters and tap behaviour, and LIST_BOTTOM keeps
 * the last rows clear of the bottom bars. SearchScreen reads query, filter, suggestions, results,
 * source rows, past searches and the load-more flag from the view model, and reports edits and
 * choices through its callbacks. Its body shows suggestions if there are any, past searches while
 * there are no results, and otherwise the results between two groups of source rows.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.music.bitchord.AppActions
import com.music.bitchord.R
import com.music.bitchord.data.model.*
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.*

/** Room under a page's list for the mini player and the floating bar. */
val LIST_BOTTOM = PaddingValues(bottom = 160.dp)

/**
 * Loads the URL passed through artworkAt with 480. A null URL gives a null model, so only the
 * rounded surface-variant background shows. Clip comes before background so that placeholder is
 * rounded too.
 */
@Composable
fun Artwork(url: String?, size: Dp, modifier: Modifier = Modifier) {
    AsyncImage(
        model = url?.let { artworkAt(it, 480) },
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier.size(size).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
    )
}

/** One row of a list: artwork, two lines, anything [trailing] adds and the menu button when [onMenu] is set. */
@Composable
fun ItemRow(
    title: String,
    subtitle: String,
    thumbnailUrl: String?,
    onClick: () -> Unit,
    onMenu: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // Padding follows clickable, so the tap area and ripple reach across the gutters.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = PAGE_GUTTER, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(thumbnailUrl, 48.dp)
        // The weighted text column takes only the width left after the artwork, trailing content
        // and menu, so long text is ellipsized instead of pushing them off the row.
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Invoked with this RowScope, so trailing content can use weight and alignment.
        trailing?.invoke(this)
        if (onMenu != null) IconButton(onMenu, content = `ComposableSingletons$SearchScreenKt`.moreIcon)
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp), style = MaterialTheme.typography.titleLarge)
}

/** A titled list of songs; a tap plays them from that song. */
fun LazyListScope.songSection(title: String, songs: List<Song>, actions: AppActions, trailing: (@Composable RowScope.(Song) -> Unit)? = null) {
    // An empty list adds no items at all, not even the title.
    if (songs.isEmpty()) return
    item { SectionTitle(title) }
    // The tapped index goes to play together with the whole list, so playback queues every song
    // and starts at the tapped one.
    itemsIndexed(songs) { i, song ->
        ItemRow(song.title, song.artist, song.thumbnailUrl, { actions.play(songs, i) }, { actions.menu(song) }) { trailing?.invoke(this, song) }
    }
}

/**
 * Search: suggestions while typing, past searches before any search, then the rows of the other
 * music sources around YouTube Music's, led by the top result with its play and add buttons. A
 * tapped song plays with its radio after it; the end of the list asks for more rows.
 */
@Composable
fun SearchScreen(
    viewModel: MainViewModel,
    actions: AppActions,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onSuggestion: (String) -> Unit,
    onFilterChange: (SearchFilter) -> Unit,
    onRemoveSearch: (String) -> Unit,
) {
    val query by viewModel.query.collectAsStateWithLifecycle()
    val filter by viewModel.filter.collectAsStateWithLifecycle()
    val suggestions by viewModel.suggestions.collectAsStateWithLifecycle()
    val results by viewModel.results.collectAsStateWithLifecycle()
    val sourceRows by viewModel.sourceRows.collectAsStateWithLifecycle()
    val pastSearches by viewModel.pastSearches.collectAsStateWithLifecycle()
    val loadingMore by viewModel.searchLoadingMore.collectAsStateWithLifecycle()
    // Indexed by SearchFilter ordinal, so the array's order must follow the enum's declaration
    // order.
    val filterNames = stringArrayResource(R.array.search_filters)
    // Read here, so that the slot lambdas below capture them: lambdas that capture nothing would
    // become this file's composable singletons, which the first commit holds already.
    val searchLabel = stringResource(R.string.search)
    val removeLabel = stringResource(R.string.remove)

    // Tracks play alone through playOne. Browsable rows open their detail page with their type,
    // and a missing browseId is sent as an empty string.
    fun LazyListScope.rows(rows: List<SearchResult>) = items(rows) { row ->
        when (row) {
            is SearchResult.Track -> row.song.let { ItemRow(it.title, it.artist, it.thumbnailUrl, { actions.playOne(it) }, { actions.menu(it) }) }
            is SearchResult.Browsable -> row.item.let {
                ItemRow(it.title, it.subtitle, it.thumbnailUrl, { viewModel.openDetail(it.browseId.orEmpty(), it.title, it.subtitle, it.thumbnailUrl, row.type) })
            }
        }
    }

    LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = LIST_BOTTOM) {
        item {
            // A controlled field: its text is the view model's query, so a keystroke shows only
            // once onQueryChange leads to a new query value. The keyboard's search action submits
            // that query.
            OutlinedTextField(
                query, onQueryChange, Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER),
                placeholder = { Text(searchLabel) },
                leadingIcon = { Icon(Icons.Rounded.Search, searchLabel) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch(query) }),
            )
            LazyRow(contentPadding = PaddingValues(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(SearchFilter.entries) { f -> FilterChip(f == filter, { onFilterChange(f) }, { Text(filterNames[f.ordinal]) }) }
            }
        }
        val state = results
        // Order decides the body: any suggestion hides past searches and results, and past
        // searches show only while there are no results at all.
        when {
            suggestions.isNotEmpty() -> items(suggestions) { ItemRow(it, "", null, { onSuggestion(it) }) }
            state == null -> items(pastSearches) { past ->
                ItemRow(past, "", null, { onSearch(past) }) {
                    IconButton({ onRemoveSearch(past) }) { Icon(Icons.Rounded.Close, removeLabel) }
                }
            }
            else -> {
                // The first group of source rows always sits above the YouTube Music state and the
                // second below it, whatever that state is.
                rows(sourceRows.first)
                when (state) {
                    UiState.Loading -> item(content = SkeletonsComposableSingletons.sectionHeaderItem)
                    is UiState.Error -> item { MessageState(state.message) }
                    is UiState.Success -> {
                        // The top result exists only when the first entry is a track; otherwise no
                        // top block is drawn and every entry is a plain row.
                        val top = (state.data.firstOrNull() as? SearchResult.Track)?.song
                        // The empty message shows only when the results and the second source
                        // group are both empty; the first group isn't checked.
                        if (state.data.isEmpty() && sourceRows.second.isEmpty()) item(content = `ComposableSingletons$SearchScreenKt`.emptyResultsItem)
                        if (top != null) item {
                            // Keyed on videoId, so each new top song is prefetched once.
                            LaunchedEffect(top.videoId) { viewModel.prefetchTopResult(top) }
                            ItemRow(top.title, top.artist, top.thumbnailUrl, { actions.playOne(top) }, { actions.menu(top) })
                            Row(Modifier.padding(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button({ actions.playOne(top) }, content = `ComposableSingletons$SearchScreenKt`.playButtonContent)
                                OutlinedButton({ actions.addToPlaylist(top) }, content = `ComposableSingletons$SearchScreenKt`.addToPlaylistButtonContent)
                            }
                        }
                        // The first entry is dropped only when it was shown as the top result, so
                        // it never appears twice.
                        rows(if (top != null) state.data.drop(1) else state.data)
                        item(content = `ComposableSingletons$SearchScreenKt`.bottomSpacerItem)
                        // The same load-more pattern as the home screen: composed at the end of
                        // the list, rerun when the result count changes, and absent while loading.
                        item { if (!loadingMore) LaunchedEffect(state.data.size) { viewModel.loadMoreSearchResults() } }
                    }
                }
                rows(sourceRows.second)
            }
        }
    }
}
