/*
 * Supplies the Library screen's heading as a single lazy-list item, styled and padded the same way
 * as the Explore title.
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

object `ComposableSingletons$LibraryScreenKt` {
  /**
   * The padding is PAGE_GUTTER left and right and 8 dp top and bottom, and the colour comes from
   * onBackground, so it follows the active colour scheme.
   */
  internal val titleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.library),
        style = MaterialTheme.typography.displayLarge,
        color = MaterialTheme.colorScheme.onBackground,
        modifier = Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp)
    )
  }
}
