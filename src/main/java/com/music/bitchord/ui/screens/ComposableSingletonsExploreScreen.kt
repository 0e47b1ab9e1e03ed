/*
 * Supplies the two fixed lazy-list items of the Explore screen: a large title and a loading
 * placeholder.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.music.bitchord.R
import com.music.bitchord.ui.components.PAGE_GUTTER

object `ComposableSingletons$ExploreScreenKt` {
  /**
   * The title gets PAGE_GUTTER horizontal padding plus 8 dp above and below, in the displayLarge
   * style with the theme's onBackground colour.
   */
  internal val titleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.explore),
        style = MaterialTheme.typography.displayLarge,
        color = MaterialTheme.colorScheme.onBackground,
        modifier = Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp)
    )
  }

  /**
   * The LazyItemScope receiver lets this be passed as an item block, though ExploreSkeleton is
   * called without using it.
   */
  internal val skeletonItem: @Composable LazyItemScope.() -> Unit = {
    ExploreSkeleton()
  }
}
