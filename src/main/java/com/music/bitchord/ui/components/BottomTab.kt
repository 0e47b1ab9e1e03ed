package com.music.bitchord.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** One tab of the [FloatingBottomBar]. */
data class BottomTab(
    val label: String,
    val icon: ImageVector,
)
