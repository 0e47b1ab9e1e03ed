/*
 * Drives drag-to-reorder for one addon row through Compose state shared with the caller. While a
 * gesture is active, dragged holds the row's id, liveOrder holds the order being shown and
 * totalDrag holds the vertical offset from the start slot. Only release passes the final order to
 * onReorder.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.music.bitchord.data.sources.SourceConfig

/**
 * Handles vertical drag gestures for reordering addons. Drag start locks the row's pitch once,
 * a row moves one slot whenever the drag passes 0.6 of a pitch beyond its current offset, release
 * reports the new order and cancel restores [addons].
 */
class ReorderableAddonsDragHandler(
    private val config: SourceConfig,
    private val dragged: MutableState<String?>,
    private val totalDrag: MutableFloatState,
    private val liveOrder: MutableState<List<SourceConfig>>,
    private val startIndex: MutableIntState,
    private val pitchPx: MutableFloatState,
    private val lockedPitchPx: MutableFloatState,
    private val onReorder: (List<SourceConfig>) -> Unit,
    private val addons: List<SourceConfig>,
) {
    /**
     * Suspends in the row's pointer input scope, handling each drag gesture in turn.
     */
    suspend fun invoke(pointerInput: PointerInputScope) {
        pointerInput.detectDragGestures(
            onDragStart = {
                dragged.value = config.id
                totalDrag.floatValue = 0f
                startIndex.intValue = liveOrder.value.indexOfFirst { it.id == config.id }
                lockedPitchPx.floatValue = pitchPx.floatValue
            },
            onDrag = { change, drag ->
                change.consume()
                val pitch = lockedPitchPx.floatValue
                if (pitch <= 0f) {
                    // Without a positive pitch locked at drag start, events are consumed but
                    // nothing moves.
                    return@detectDragGestures
                }
                val list = liveOrder.value
                var index = list.indexOfFirst { it.id == config.id }
                if (index < 0) return@detectDragGestures

                totalDrag.floatValue =
                    (totalDrag.floatValue + drag.y).coerceIn(
                        -startIndex.intValue * pitch,
                        (liveOrder.value.lastIndex - startIndex.intValue) * pitch,
                    )

                while (true) {
                    // totalDrag was just clamped to the span from the first to the last slot,
                    // measured from startIndex.
                    val order = liveOrder.value
                    val steps = totalDrag.floatValue / pitch
                    val threshold = index - startIndex.intValue
                    // Example: pitch 100, five rows, startIndex 2 and totalDrag 170 give steps
                    // 1.7; since 1.7 > 0.6 the row moves to 3, then 1.7 > 1.6 moves it to 4, the
                    // last slot, and the loop ends.
                    if (steps > threshold + 0.6f && index < order.lastIndex) {
                        val moved = order.toMutableList()
                        moved.add(index + 1, moved.removeAt(index))
                        liveOrder.value = moved
                        index += 1
                        // Repeats because one fast event can carry the row past several slots.
                        continue
                    }
                    // After a downward move at steps above 0.6, the row comes back only when steps
                    // fall below 0.4, leaving a 0.2 pitch band where it stays put.
                    if (steps < threshold - 0.6f && index > 0) {
                        val moved = order.toMutableList()
                        moved.add(index - 1, moved.removeAt(index))
                        liveOrder.value = moved
                        index -= 1
                        continue
                    }
                    break
                }
            },
            onDragEnd = {
                dragged.value = null
                totalDrag.floatValue = 0f
                onReorder(liveOrder.value)
            },
            onDragCancel = {
                dragged.value = null
                totalDrag.floatValue = 0f
                liveOrder.value = addons
            },
        )
    }
}
