package com.music.bitchord.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colours taken from a page's artwork: [background] is the solid page colour, [wash] the tint
 * over the top of the page, [accent] and [elevated] the two soft spots where the wash fades.
 */
data class ArtworkPalette(
    val background: Color,
    val wash: Color,
    val accent: Color,
    val elevated: Color,
)

/** The theme's colours as a palette, for pages that take none from their artwork. */
@Composable
fun themeArtworkPalette() = MaterialTheme.colorScheme.run { ArtworkPalette(background, primaryContainer, primary, surfaceVariant) }
