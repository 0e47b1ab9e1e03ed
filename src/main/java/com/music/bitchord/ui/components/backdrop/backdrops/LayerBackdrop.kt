package com.music.bitchord.ui.components.backdrop.backdrops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

/**
 * The app's backdrop: the surface drawn under [layerBackdrop] is recorded into [layer], so glass
 * pieces drawn outside that surface (on top of it, never inside it) can draw it behind themselves.
 */
class LayerBackdrop internal constructor(
    val layer: GraphicsLayer,
    internal val drawSurface: ContentDrawScope.() -> Unit,
) {
    /** Root position of the recorded surface, so a glass piece can line it up with itself. */
    var origin by mutableStateOf(Offset.Zero)
        internal set
}

/** A [LayerBackdrop] whose surface is drawn by [onDrawSurface] (which calls drawContent). */
@Composable
fun rememberLayerBackdrop(onDrawSurface: ContentDrawScope.() -> Unit): LayerBackdrop {
    val layer = rememberGraphicsLayer()
    // Read at draw time, so a new painter (e.g. after a theme change) keeps the same backdrop.
    val surface by rememberUpdatedState(onDrawSurface)
    return remember(layer) { LayerBackdrop(layer) { surface() } }
}

/** Records this content into [backdrop] and draws it in place. */
fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier = this
    .onGloballyPositioned { backdrop.origin = it.positionInRoot() }
    .drawWithContent {
        backdrop.layer.record { backdrop.drawSurface(this@drawWithContent) }
        drawLayer(backdrop.layer)
    }
