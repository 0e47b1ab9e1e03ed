/*
 * Collects the explore state and asks the view model to show the explore feed on first
 * composition. The list shows a leading item, then a placeholder while loading, an error message,
 * or each section's title over its tiles. Tiles are laid two to a row of equal width, and each
 * opens its mood or genre on tap.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.MessageState
import com.music.bitchord.ui.components.PAGE_GUTTER

/** Explore: the moods and genres, two tiles a row with their artwork once it has loaded. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExploreScreen(viewModel: MainViewModel, onOpen: (MoodGenre) -> Unit) {
    val explore by viewModel.explore.collectAsStateWithLifecycle()
    // Keyed on Unit, so the request is made once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.show(MainViewModel.Feed.EXPLORE) }
    LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = LIST_BOTTOM) {
        item(content = `ComposableSingletons$ExploreScreenKt`.titleItem)
        when (val state = explore) {
            UiState.Loading -> item(content = `ComposableSingletons$ExploreScreenKt`.skeletonItem)
            is UiState.Error -> item { MessageState(state.message) }
            is UiState.Success -> items(state.data) { section ->
                SectionTitle(section.title)
                // maxItemsInEachRow = 2 with weight(1f) on each tile splits every row equally
                // between its tiles.
                FlowRow(
                    Modifier.padding(horizontal = PAGE_GUTTER),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    maxItemsInEachRow = 2,
                ) {
                    // Each tile's surface-variant background shows until its artwork loads, and
                    // the whole tile is the click target.
                    section.items.forEach { mood ->
                        Box(
                            Modifier.weight(1f).height(72.dp).clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant).clickable { onOpen(mood) },
                            contentAlignment = Alignment.BottomStart,
                        ) {
                            // The image fills and crops to the tile and has no content
                            // description; the title drawn after it sits on top at the bottom
                            // start.
                            AsyncImage(mood.artwork, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                            Text(mood.title, Modifier.padding(12.dp), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
