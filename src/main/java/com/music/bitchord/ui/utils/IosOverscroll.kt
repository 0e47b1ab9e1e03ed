package com.music.bitchord.ui.utils

import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.foundation.OverscrollFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.round
import kotlin.math.abs

/** Share of a drag past the edge that moves the content (the rubber band's give). */
private const val RUBBER_BAND = 0.4f

/**
 * Rubber-band overscroll: a drag past the edge pulls the content along at [RUBBER_BAND] of the
 * finger's distance, and on release (or a fling that hits the edge) it springs back.
 */
private class IosOverscrollEffect : OverscrollEffect {
    private var offset by mutableStateOf(Offset.Zero)

    override val isInProgress: Boolean get() = offset != Offset.Zero

    override fun applyToScroll(
        delta: Offset,
        source: NestedScrollSource,
        performScroll: (Offset) -> Offset,
    ): Offset {
        // A drag back towards the content first takes back the stretch.
        val back = Offset(relax(offset.x, delta.x), relax(offset.y, delta.y))
        offset += back * RUBBER_BAND
        val consumed = performScroll(delta - back)
        if (source == NestedScrollSource.UserInput) offset += (delta - back - consumed) * RUBBER_BAND
        return back + consumed
    }

    /** The part of [delta] that moves [stretch] back towards 0, at most down to 0. */
    private fun relax(stretch: Float, delta: Float): Float = when {
        stretch * delta >= 0f -> 0f
        abs(delta) * RUBBER_BAND < abs(stretch) -> delta
        else -> -stretch / RUBBER_BAND
    }

    override suspend fun applyToFling(velocity: Velocity, performFling: suspend (Velocity) -> Velocity) {
        val left = if (offset == Offset.Zero) performFling(velocity) else velocity
        // Springs back to rest; velocity left over from a fling into the edge makes it bounce.
        animate(Offset.VectorConverter, offset, Offset.Zero, Offset(left.x, left.y), spring(stiffness = 300f)) {
                value, _ ->
            offset = value
        }
    }

    override val node: DelegatableNode = object : Modifier.Node(), LayoutModifierNode {
        override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
            val placeable = measurable.measure(constraints)
            return layout(placeable.width, placeable.height) { placeable.placeWithLayer(offset.round()) }
        }
    }
}

private data object IosOverscrollFactory : OverscrollFactory {
    override fun createOverscrollEffect(): OverscrollEffect = IosOverscrollEffect()
}

/** The app's overscroll for [androidx.compose.foundation.LocalOverscrollFactory]. */
@Composable
fun rememberIosOverscrollFactory(): OverscrollFactory = IosOverscrollFactory
