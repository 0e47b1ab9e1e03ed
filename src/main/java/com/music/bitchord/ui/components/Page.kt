/*
 * Page margin and a centred, muted message shown where a list is empty.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Horizontal margin of page content. */
val PAGE_GUTTER = 20.dp

/** A centred message where a list has nothing to show. */
@Composable
fun MessageState(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so its own size or padding sits outside the full
    // width and the built-in 20dp/48dp padding, and the text stays centred across the width.
    Text(
        text = text,
        modifier = modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 48.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
        textAlign = TextAlign.Center,
    )
}
