/*
 * Draws the Explore placeholder: a one-line section header over four rows of two equal tiles,
 * sized, rounded and spaced like the loaded Explore tiles.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.bitchord.ui.components.PAGE_GUTTER
import com.music.bitchord.ui.components.SectionHeaderSkeleton
import com.music.bitchord.ui.components.ShimmerBox

/** Placeholder of the Explore page while moods and genres load: a header over a grid of tiles. */
@Composable
fun ExploreSkeleton() {
    Column {
        // One line: the header placeholder leaves out its strapline bar.
        SectionHeaderSkeleton(1)
        Column(
            modifier = Modifier.padding(horizontal = PAGE_GUTTER),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Four rows of two 72 dp tiles with 12 dp corners and 12 dp gaps, the same as the
            // loaded tiles.
            repeat(4) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    repeat(2) { ShimmerBox(Modifier.weight(1f).height(72.dp), RoundedCornerShape(12.dp)) }
                }
            }
        }
    }
}
