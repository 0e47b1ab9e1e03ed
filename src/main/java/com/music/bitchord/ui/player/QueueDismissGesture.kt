/*
 * Handles one vertical press on the player by mapping the touch to root coordinates and checking
 * it against a hit band. When no header pane is showing, the band comes from shared top and bottom
 * state, and a press inside it goes to dragQueueIn to slide the queue in. When a pane is showing,
 * the band is the band layout's top plus the art padding and header height. Release toggles
 * queueOpen with haptics and bumps queueReleased.
 */
package com.music.bitchord.ui.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import com.music.bitchord.ui.haptics.Haptic
import com.music.bitchord.ui.haptics.Haptics

/**
 * One gesture: a press inside the dismiss band drags the queue in (unless a
 * header pane is already showing); other vertical drags are consumed.
 */
internal suspend fun AwaitPointerEventScope.PlayerQueueDismissGesture(
    queueSlide: MutableFloatState,
    dismissBandSpace: MutableState<LayoutCoordinates?>,
    queueOpen: MutableState<Boolean>,
    lyricsOpen: MutableState<Boolean>,
    dismissBandTop: MutableFloatState,
    dismissBandBottom: MutableFloatState,
    queueDragging: MutableState<Boolean>,
    haptics: Haptics,
    queueReleased: MutableIntState,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val space = dismissBandSpace.value
    // Falls back to the local position when the band has not been laid out yet.
    val rootY = space
        ?.localToRoot(down.position)
        ?.y
        ?: down.position.y
    // Any slide above 0.01 counts as showing, so a half-finished animation is treated as open.
    val headerActive = queueOpen.value || lyricsOpen.value || queueSlide.floatValue > 0.01f
    val top: Float
    val bottom: Float
    if (headerActive) {
        top = space?.positionInRoot()?.y ?: 0f
        bottom = (ART_BOX_TOP_PAD + HEADER_HEIGHT).toPx() + top
    } else {
        top = dismissBandTop.floatValue
        bottom = dismissBandBottom.floatValue
    }
    // Outside the band, the drag past touch slop is consumed so that other handlers do not react
    // to it.
    if (!(rootY >= top && rootY <= bottom)) {
        val drag = awaitVerticalTouchSlopOrCancellation(down.id) { change, _ ->
            change.consume()
        }
        if (drag != null) {
            verticalDrag(drag.id) { it.consume() }
        }
        return
    }
    // A press inside the band while a pane is showing is left unconsumed for other handlers.
    if (headerActive) {
        return
    }
    dragQueueIn(
        down,
        bottom - top - HEADER_HEIGHT.toPx(),
        queueSlide,
        { queueDragging.value = it },
        { open ->
            if (open != queueOpen.value) {
                haptics.play(if (open) Haptic.Expand else Haptic.Tap)
                queueOpen.value = open
            }
            // Counted on every release, even when the open state is unchanged.
            queueReleased.intValue = queueReleased.intValue + 1
        }
    )
}
