package com.music.bitchord.ui.components

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.music.bitchord.ui.components.backdrop.backdrops.LayerBackdrop
import dev.chrisbanes.haze.ExperimentalHazeApi
import dev.chrisbanes.haze.HazeInputScale
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeEffect

/** The backdrop glass pieces draw behind themselves; null where none is recorded. */
val LocalAppBackdrop = staticCompositionLocalOf<LayerBackdrop?> { null }

/** Whether the liquid glass setting is on. */
val LocalLiquidGlassEnabled = compositionLocalOf { false }

/** Hairline drawn around glass and blurred surfaces; grey so it shows on light and dark. */
val GLASS_EDGE_COLOR = Color(0x2E8E8E93)
val GLASS_EDGE_WIDTH = 0.5.dp

/** Dim laid over the page behind a dialog. */
val SCRIM_COLOR = Color(0x66000000)

/** Glass blurs its backdrop through RenderEffect, which exists from API 31. */
fun isGlassSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/** Colour of icons and labels drawn on glass. */
@Composable
fun glassContentColor(): Color = MaterialTheme.colorScheme.onSurface

/**
 * Glass: the app backdrop under this element, blurred and tinted with the surface colour, inside
 * [shape]. Needs [isGlassSupported]; without a backdrop only the tint is drawn.
 */
@Composable
fun Modifier.liquidGlass(shape: Shape): Modifier {
    val backdrop = LocalAppBackdrop.current
    val tint = MaterialTheme.colorScheme.surface.copy(alpha = 0.45f)
    var position by remember { mutableStateOf(Offset.Zero) }
    return onGloballyPositioned { position = it.positionInRoot() }
        .drawWithCache {
            val outline = shape.createOutline(size, layoutDirection, this)
            val clip = Path().apply { addOutline(outline) }
            val blurred = obtainGraphicsLayer().apply {
                renderEffect = BlurEffect(24.dp.toPx(), 24.dp.toPx(), TileMode.Clamp)
            }
            onDrawBehind {
                if (backdrop != null) {
                    // The backdrop is drawn shifted so that its part under this element shows.
                    val shift = backdrop.origin - position
                    blurred.record { translate(shift.x, shift.y) { drawLayer(backdrop.layer) } }
                    clipPath(clip) { drawLayer(blurred) }
                }
                drawOutline(outline, tint)
            }
        }
}

/** Haze blur of [state]'s content in [style], sampled at a reduced scale to spare the GPU. */
@OptIn(ExperimentalHazeApi::class)
fun Modifier.optimizedHazeEffect(state: HazeState, style: HazeStyle): Modifier =
    hazeEffect(state, style) { inputScale = HazeInputScale.Auto }
