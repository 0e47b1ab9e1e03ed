/*
 * Provides a slider track drawing callback that paints nothing.
 */
package com.music.bitchord.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Intentionally draws nothing on the slider track.
internal object SliderTrackDraw : Function3<DrawScope, Offset, Color, Unit> {
    /**
     * The scope, offset and color arguments are ignored because the body is empty.
     */
    override fun invoke(scope: DrawScope, offset: Offset, color: Color) {
    }
}
