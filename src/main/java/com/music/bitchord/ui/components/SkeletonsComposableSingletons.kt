/*
 * Defines shimmer placeholder content for loading screens as composable lambdas with a receiver,
 * to be passed to a BoxWithConstraints or to lazy list item slots. Some lambdas wrap their content
 * in a graphicsLayer that dims the whole group to 40 percent opacity. songsSectionItem nests a
 * horizontal row whose single item is compactSongsItem.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

object SkeletonsComposableSingletons {
  /**
   * The card width comes from the box's maxWidth through heroCardWidth, so the placeholders resize
   * with the space the box is given.
   */
  internal val `heroCardsBox`: @Composable BoxWithConstraintsScope.() -> Unit = {
    val cardWidth = heroCardWidth(maxWidth)
    LazyRow(
      contentPadding = PaddingValues(horizontal = PAGE_GUTTER, vertical = 0.dp),
      horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
      // The count is fixed at two; with a null key, each item is identified by its position.
      items(count = 2, key = null, contentType = { null }) {
        // An aspect ratio of 0.92 makes each card slightly taller than wide: a 200 dp wide card is
        // about 217 dp tall.
        ShimmerBox(
          modifier = Modifier.width(cardWidth).aspectRatio(0.92f),
          shape = RoundedCornerShape(18.dp)
        )
      }
    }
  }

  internal val `heroShelfItem`: @Composable LazyItemScope.() -> Unit = {
    HeroShelfSkeleton()
  }

  internal val `heroShelfItemPreview`: @Composable LazyItemScope.() -> Unit = {
    HeroShelfSkeleton()
  }

  /**
   * The visible count grows with the item index, so index 0 shows 1 placeholder and index 2 shows
   * 3.
   */
  internal val `shelfItemWithIndex`: @Composable LazyItemScope.(Int) -> Unit = { index ->
    ShelfSkeleton(visibleCount = 1 + index)
  }

  internal val `shelfItemFirst`: @Composable LazyItemScope.() -> Unit = {
    ShelfSkeleton()
  }

  internal val `shelfItemPlain`: @Composable LazyItemScope.() -> Unit = {
    ShelfSkeleton()
  }

  internal val `sectionHeaderItem`: @Composable LazyItemScope.() -> Unit = {
    SectionHeaderSkeleton(1)
  }

  internal val `detailActionsItem`: @Composable LazyItemScope.() -> Unit = {
    Column(
      modifier = Modifier.graphicsLayer {
        // Setting alpha on the layer dims the column as one group, not each child separately.
        alpha = 0.4f
      }
    ) {
      DetailActionsSkeleton(true)
      Spacer(Modifier.height(22.dp))
    }
  }

  internal val `compactSongsItem`: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier.fillParentMaxWidth(0.88f)) {
      // Each of the four rows receives its own index, from 0 to 3.
      repeat(4) { row -> CompactSongRowSkeleton(row) }
    }
  }

  internal val `songsSectionItem`: @Composable LazyItemScope.() -> Unit = {
    Column(
      modifier = Modifier.graphicsLayer {
        alpha = 0.4f
      }
    ) {
      SectionHeaderSkeleton()
      LazyRow(
        contentPadding = PaddingValues(horizontal = PAGE_GUTTER, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
      ) {
        item(content = compactSongsItem)
      }
    }
  }

  internal val `shelfWithSpacerItem`: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier.graphicsLayer {
        alpha = 0.4f
      }
    ) {
      ShelfSkeleton(visibleCount = 2, gap = 10.dp)
    }
  }

  internal val `detailActionsAltItem`: @Composable LazyItemScope.() -> Unit = {
    Column(
      modifier = Modifier.graphicsLayer {
        alpha = 0.4f
      }
    ) {
      // This variant passes false and uses a 20 dp spacer, where detailActionsItem passes true and
      // uses 22 dp.
      DetailActionsSkeleton(false)
      Spacer(Modifier.height(20.dp))
    }
  }
}
