package com.music.bitchord.ui.player

import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp

/** Height of the queue and lyrics pane headers on the player. */
val HEADER_HEIGHT = 56.dp

/** Space between the top of the player's art box and the artwork. */
val ART_BOX_TOP_PAD = 12.dp

/**
 * Drags the queue in from [down]: moving up by [range] px takes [queueSlide] from 0 to 1. On
 * release [onRelease] gets whether the queue is past half way, i.e. whether it should open.
 */
internal suspend fun AwaitPointerEventScope.dragQueueIn(
    down: PointerInputChange,
    range: Float,
    queueSlide: MutableFloatState,
    onDragging: (Boolean) -> Unit,
    onRelease: (open: Boolean) -> Unit,
) {
    val start = awaitVerticalTouchSlopOrCancellation(down.id) { change, _ -> change.consume() } ?: return
    onDragging(true)
    verticalDrag(start.id) { change ->
        val step = change.positionChange().y / range.coerceAtLeast(1f)
        queueSlide.floatValue = (queueSlide.floatValue - step).coerceIn(0f, 1f)
        change.consume()
    }
    onDragging(false)
    onRelease(queueSlide.floatValue > 0.5f)
}
