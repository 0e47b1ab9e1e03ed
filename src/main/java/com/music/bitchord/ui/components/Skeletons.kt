package com.music.bitchord.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Placeholder block drawn where content is still loading. */
@Composable
fun ShimmerBox(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(6.dp)) {
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant, shape))
}

/** Width of a hero card: most of the page, so the next card peeks in. */
internal fun heroCardWidth(maxWidth: Dp): Dp = ((maxWidth - PAGE_GUTTER * 2) * 0.86f).coerceAtMost(360.dp)

/** Placeholder of a shelf header; [lines] is 2 with a strapline above the title, 1 without. */
@Composable
fun SectionHeaderSkeleton(lines: Int = 2) {
    Column(
        modifier = Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (lines > 1) ShimmerBox(Modifier.width(90.dp).height(11.dp))
        ShimmerBox(Modifier.width(170.dp).height(20.dp))
    }
}

/** Placeholder of a shelf: its header and [visibleCount] cards [gap] apart. */
@Composable
fun ShelfSkeleton(visibleCount: Int = 3, gap: Dp = 12.dp) {
    Column {
        SectionHeaderSkeleton()
        Row(
            modifier = Modifier.padding(horizontal = PAGE_GUTTER),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            repeat(visibleCount) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ShimmerBox(Modifier.size(150.dp), RoundedCornerShape(12.dp))
                    ShimmerBox(Modifier.width(110.dp).height(12.dp))
                }
            }
        }
    }
}

/** Placeholder of the hero shelf: a header over two large cards. */
@Composable
fun HeroShelfSkeleton() {
    Column {
        SectionHeaderSkeleton()
        BoxWithConstraints(Modifier.fillMaxWidth(), content = SkeletonsComposableSingletons.heroCardsBox)
    }
}

/** Placeholder of a compact song row; [row] varies the title width from row to row. */
@Composable
fun CompactSongRowSkeleton(row: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ShimmerBox(Modifier.size(48.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 8.dp)) {
            ShimmerBox(Modifier.fillMaxWidth(listOf(0.7f, 0.55f, 0.8f, 0.6f)[row % 4]).height(13.dp))
            ShimmerBox(Modifier.width(80.dp).height(11.dp))
        }
    }
}

/** Placeholder of a detail page's action buttons: play alone, or play and [withSecondary]. */
@Composable
fun DetailActionsSkeleton(withSecondary: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val pill = RoundedCornerShape(50)
        ShimmerBox(Modifier.weight(1f).height(44.dp), pill)
        if (withSecondary) ShimmerBox(Modifier.weight(1f).height(44.dp), pill)
    }
}
