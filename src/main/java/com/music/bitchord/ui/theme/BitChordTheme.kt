/*
 * Holds two fixed Material 3 colour schemes, one light and one dark, and wraps content in
 * MaterialTheme with whichever one the caller's flag picks; nothing here reads the system's own
 * dark setting.
 */
package com.music.bitchord.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Each on-colour keeps at least 4.5:1 contrast against the colour it sits on.
private val LightColors = lightColorScheme(
    primary = Color(0xFFC4203F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD9DD),
    onPrimaryContainer = Color(0xFF400011),
    background = Color(0xFFF8F8FA),
    onBackground = Color(0xFF111114),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF111114),
    surfaceVariant = Color(0xFFECECF0),
    onSurfaceVariant = Color(0xFF55555E),
)

/**
 * Sets the same ten colour roles as the light scheme; every role left out falls back to
 * darkColorScheme's defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFFF6F88),
    onPrimary = Color(0xFF3F0012),
    primaryContainer = Color(0xFF8C1530),
    onPrimaryContainer = Color(0xFFFFD9DD),
    background = Color(0xFF000000),
    onBackground = Color(0xFFF2F2F5),
    surface = Color(0xFF1C1C1E),
    onSurface = Color(0xFFF2F2F5),
    surfaceVariant = Color(0xFF2C2C30),
    onSurfaceVariant = Color(0xFFB4B4BC),
)

/** The app's Material 3 theme; [useDarkTheme] is decided by the theme-mode setting. */
@Composable
fun BitChordTheme(
    useDarkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    // Only colorScheme is passed, so typography and shapes stay Material's defaults.
    MaterialTheme(
        colorScheme = if (useDarkTheme) DarkColors else LightColors,
        content = content,
    )
}
