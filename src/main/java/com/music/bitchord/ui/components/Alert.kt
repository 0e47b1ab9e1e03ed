/*
 * Shared building blocks for alert dialogs: a faint divider and a full-width tappable action row,
 * both coloured from the current MaterialTheme.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Height of one alert action or row. */
val ACTION_HEIGHT = 44.dp
val ALERT_CORNER = 14.dp
val ALERT_WIDTH = 280.dp

/** Hairline between the parts of an alert. */
@Composable
fun AlertRule() {
    // Tinting onSurface at 15% alpha keeps the 0.5dp line faint against the surface, where a fixed
    // colour would not follow the theme.
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f))
}

/** A full-width alert button; the [emphasized] one (the usual choice) is drawn bold. */
@Composable
fun AlertAction(
    text: String,
    emphasized: Boolean,
    onClick: () -> Unit,
) {
    // heightIn sets only a minimum, so a wrapped or enlarged label grows the row past 44dp instead
    // of clipping. The click target spans the whole row, not just the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = ACTION_HEIGHT)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Emphasis changes only the font weight. Colour and style stay the same for every action.
        Text(
            text = text,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
