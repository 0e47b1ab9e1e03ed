/*
 * Renders a modal dialog over a dimmed scrim for editing the lyrics-source settings held in
 * AppSettings: which sources are enabled, their priority order, and whether syllable-synced lyrics
 * are preferred. LyricsSourcesDialog collects each setting as lifecycle-aware state and hands the
 * values to ReorderableSourceList and SyllableSyncToggle. Their callbacks write straight back
 * through AppSettings setters, and the re-emitted flows then recompose the dialog with the new
 * values. A reorder is built up in a local working copy while a row's handle is dragged, one slot
 * at a time, and is written to settings only when the drag ends with a changed order. Turning off
 * the last enabled source is blocked both in the toggle callback and by disabling that row's
 * clickable.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.R
import com.music.bitchord.data.lyrics.LyricsSource
import com.music.bitchord.data.settings.AppSettings
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.materials.HazeMaterials

/**
 * Dialog for choosing which lyrics sources are enabled, their priority order, and
 * whether syllable-synced lyrics are preferred.
 */
@Composable
fun LyricsSourcesDialog(
    hazeState: HazeState,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each setting is read with collectAsStateWithLifecycle, so the dialog always draws the latest
    // stored value and every write through AppSettings comes back here as a recomposition rather
    // than being tracked locally.
    val reduceDynamicBlur by AppSettings.reduceDynamicBlur.collectAsStateWithLifecycle()
    // The enabled set and the stored order are separate settings, and the list below is drawn from
    // savedOrder. A disabled source is therefore still shown in its stored position, just without
    // a checkmark.
    val selected by AppSettings.lyricsSources.collectAsStateWithLifecycle()
    val savedOrder by AppSettings.lyricsSourceOrder.collectAsStateWithLifecycle()
    val prioritizeSyllableLyrics by
        AppSettings.prioritizeSyllableSync.collectAsStateWithLifecycle()

    // The same shape is used to clip the alert body, so the blurred or solid background stays
    // inside the rounded corners.
    val alertShape = RoundedCornerShape(ALERT_CORNER)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SCRIM_COLOR)
            // Tapping the scrim dismisses the dialog.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // When reduceDynamicBlur is set, a plain surface fill is used; otherwise the haze effect
        // is drawn from hazeState, which must be the state shared with the content behind the
        // dialog.
        val alertBackground =
            if (reduceDynamicBlur) {
                Modifier.background(MaterialTheme.colorScheme.surface)
            } else {
                Modifier.optimizedHazeEffect(
                    state = hazeState,
                    style = HazeMaterials.regular(MaterialTheme.colorScheme.surface),
                )
            }

        // The clip is applied before the background modifier so that both the solid fill and the
        // haze effect are cut to the rounded shape.
        Column(
            modifier =
                Modifier
                    .width(ALERT_WIDTH)
                    .clip(alertShape)
                    .then(alertBackground)
                    // Swallow taps that land on the alert body so they don't fall through
                    // to the scrim's dismiss clickable and close it.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {},
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header and instructions.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 19.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.lyrics_sources),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style =
                        MaterialTheme.typography.bodyLarge.copy(
                            fontSize = 17.sp,
                            fontWeight = FontWeight.W600,
                        ),
                )
                Text(
                    text = stringResource(R.string.lyrics_sources_order),
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style =
                        MaterialTheme.typography.bodyMedium.copy(
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        ),
                )
            }

            // The toggle refuses to remove the only enabled source. With selected = {A}, toggling
            // A finds isLastEnabled true and writes nothing. With selected = {A, B}, toggling A
            // writes {B}, and toggling a disabled C writes {A, B, C}.
            ReorderableSourceList(
                order = savedOrder,
                selected = selected,
                onReorder = AppSettings::setLyricsSourceOrder,
                onToggle = { source ->
                    val isEnabled = source in selected
                    val isLastEnabled = isEnabled && selected.size <= 1
                    if (!isLastEnabled) {
                        // The new set is computed from the currently collected value; the stored
                        // flow then re-emits it and the rows recompose with updated checkmarks.
                        AppSettings.setLyricsSources(
                            if (isEnabled) selected - source else selected + source,
                        )
                    }
                },
            )

            AlertRule()
            // The new value is the negation of the collected value, so each tap flips the stored
            // preference once.
            SyllableSyncToggle(
                checked = prioritizeSyllableLyrics,
                onToggle = {
                    AppSettings.setPrioritizeSyllableSync(!prioritizeSyllableLyrics)
                },
            )

            AlertRule()
            // The reset writes defaults through AppSettings, and the collected flows re-emit them.
            // Because the list's working order is remembered with savedOrder as its key, it snaps
            // to the reset order.
            AlertAction(
                stringResource(R.string.reset_to_default),
                false,
                AppSettings::resetLyricsSourceSettings,
            )
            AlertRule()
            // Done only dismisses, because every change has already been written to AppSettings as
            // it was made and there is nothing left to save.
            AlertAction(
                stringResource(R.string.done),
                true,
                onDismiss,
            )
        }
    }
}

/**
 * Toggle row for preferring syllable-synced lyrics, drawn like the source rows with a
 * trailing checkmark when enabled.
 */
@Composable
private fun SyllableSyncToggle(
    checked: Boolean,
    onToggle: () -> Unit,
) {
    // The row keeps its own interaction source because indication is null; the pressed state read
    // from it is the only press feedback, a faint onSurface tint behind the row.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = ACTION_HEIGHT)
                .background(
                    if (isPressed) {
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f)
                    } else {
                        Color.Transparent
                    },
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onToggle,
                )
                .padding(horizontal = 16.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column takes all the width left over after the spacer and icon, so the
        // checkmark stays at the trailing edge however long the subtitle is.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.prioritize_syllable_lyrics),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
            )
            Text(
                text = stringResource(R.string.prioritize_syllable_lyrics_subtitle),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                style =
                    MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 12.sp,
                        lineHeight = 15.sp,
                    ),
            )
        }
        Spacer(Modifier.width(10.dp))
        // No placeholder is drawn when unchecked. The checkmark's presence is the only visual
        // difference between the two states.
        if (checked) {
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = stringResource(R.string.enabled),
                modifier = Modifier.size(19.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Fraction of a row's height the drag must travel past the row's current slot before
 * it swaps with its neighbour.
 */
private const val SWAP_THRESHOLD = 0.6f

/**
 * The reorderable source list. Tapping a row toggles its source; dragging the ≡ handle
 * moves it up or down, and the new order is committed when the drag ends.
 */
@Composable
private fun ReorderableSourceList(
    order: List<LyricsSource>,
    selected: Set<LyricsSource>,
    onReorder: (List<LyricsSource>) -> Unit,
    onToggle: (LyricsSource) -> Unit,
) {
    // Local working order updated as each one-slot swap crosses the threshold during
    // the drag. Snaps back to `order` on any external change.
    var current by remember(order) { mutableStateOf(order) }
    // This is non-null only while a handle drag is in progress; it picks the one row that is
    // lifted with zIndex and offset by translationY.
    var draggedId by remember { mutableStateOf<LyricsSource?>(null) }
    // Total drag distance since the drag started.
    var cumulativeDrag by remember { mutableStateOf(0f) }
    // The dragged row's index in `current` when the drag began; slot changes made during the drag
    // are measured from it.
    var initialDraggedIndex by remember { mutableStateOf(0) }
    // Every row writes its measured height here, so it holds whichever row reported last. The drag
    // reads a copy locked at drag start, so a later measurement cannot change the slot pitch
    // mid-drag.
    var itemHeightPx by remember { mutableStateOf(0f) }
    // Row height captured when the drag starts, used as the slot pitch for the drag math.
    var lockedItemHeightPx by remember { mutableStateOf(0f) }

    // Rows follow `current`, not `order`, so each swap during a drag moves rows in the layout
    // immediately.
    Column {
        // key(id) keeps each row's remembered state and its running gesture detector attached to
        // its source as the row changes position, so a swap does not end the drag in progress.
        current.forEach { id ->
            key(id) {
                // isLastEnabled is computed per row from the same rule the dialog's toggle
                // callback uses, so the row can disable its own clickable and dim its label.
                val isEnabled = id in selected
                val isLastEnabled = isEnabled && selected.size <= 1
                val isDraggedRow = id == draggedId
                // zIndex 1 makes the dragged row draw over the neighbour it is sliding across.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .zIndex(if (isDraggedRow) 1f else 0f)
                            .onSizeChanged { size ->
                                itemHeightPx = size.height.toFloat()
                            }
                            .graphicsLayer {
                                // The layout has already moved the row by each swap, so the offset
                                // subtracts the distance covered by swaps. With a 100 px pitch and
                                // a 70 px downward drag, the row has been swapped one slot down,
                                // so translationY = 70 − 1 × 100 = −30 and the row stays under the
                                // finger.
                                translationY =
                                    if (isDraggedRow) {
                                        val dragged = cumulativeDrag
                                        val baseSlot = initialDraggedIndex
                                        val currentSlot = current.indexOf(id)
                                        // Visual position = Drag from start - (how far it has already moved)
                                        dragged - (currentSlot - baseSlot) * lockedItemHeightPx
                                    } else {
                                        0f
                                    }
                            },
                ) {
                    // The rule is drawn inside each row's column, so it moves and translates
                    // together with the row during a drag.
                    AlertRule()

                    val interactionSource = remember { MutableInteractionSource() }
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = ACTION_HEIGHT)
                                // Tapping the row toggles the source; the last enabled
                                // source can't be turned off.
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = null,
                                    enabled = !isLastEnabled,
                                ) {
                                    // The callback passed in applies the same last-enabled guard
                                    // again, so a tap is ignored even if it reaches this handler.
                                    onToggle(id)
                                }
                                .padding(
                                    start = 4.dp,
                                    end = 16.dp,
                                    top = 9.dp,
                                    bottom = 9.dp,
                                ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.DragHandle,
                            contentDescription = stringResource(R.string.drag_to_reorder),
                            modifier =
                                Modifier
                                    .padding(horizontal = 6.dp)
                                    .size(18.dp)
                                    // Dragging is only started from the handle.
                                    .pointerInput(order) {
                                        // The detector is keyed on `order`, so it restarts
                                        // whenever the stored order changes, after a committed
                                        // reorder or a reset. Its callbacks then compare against
                                        // the new order. Reads of `current` inside the callbacks
                                        // go through state, so they see the latest working order.
                                        detectVerticalDragGestures(
                                            onDragStart = {
                                                draggedId = id
                                                cumulativeDrag = 0f
                                                initialDraggedIndex = current.indexOf(id)
                                                lockedItemHeightPx = itemHeightPx
                                            },
                                            onDragEnd = {
                                                // Commit if it moved, or reset if dropped onto its original slot
                                                if (current != order) {
                                                    // The committed list flows back as the new `order`.
                                                    // `current` already holds the same content, so the
                                                    // rows stay where they were dropped.
                                                    onReorder(current)
                                                } else {
                                                    current = order
                                                }
                                                draggedId = null
                                                cumulativeDrag = 0f
                                                initialDraggedIndex = 0
                                            },
                                            onDragCancel = {
                                                current = order
                                                draggedId = null
                                                cumulativeDrag = 0f
                                                initialDraggedIndex = 0
                                            },
                                            onVerticalDrag = { change, amount ->
                                                change.consume()
                                                cumulativeDrag += amount

                                                // Where this row sits right now, relative to where
                                                // the drag started. +1 means it has been moved
                                                // downward by one slot, -1 means upward, etc.
                                                val currentSlot = current.indexOf(id)
                                                val slotsSinceDragStart =
                                                    currentSlot - initialDraggedIndex

                                                // The drag's offset, shifted so that 0 is exactly
                                                // where this row currently sits.
                                                val dragSinceLastSlotChange =
                                                    cumulativeDrag -
                                                        slotsSinceDragStart * lockedItemHeightPx

                                                // Moving down
                                                if (dragSinceLastSlotChange > lockedItemHeightPx * SWAP_THRESHOLD) {
                                                    // The bottom row cannot move further down, so the
                                                    // drag keeps translating it and no swap is made.
                                                    if (currentSlot < current.size - 1) {
                                                        current =
                                                            current.toMutableList().apply {
                                                                // removeAt returns the row's source, which is then
                                                                // inserted one index later. For [A, B, C] at slot 0,
                                                                // removing A leaves [B, C], and add(1, A) gives [B,
                                                                // A, C]. At most one swap happens per drag event.
                                                                // With a 100 px pitch, the first downward swap
                                                                // happens past 60 px, and the next one only after
                                                                // the total drag passes 160 px.
                                                                add(currentSlot + 1, removeAt(currentSlot))
                                                            }
                                                    }
                                                } // Moving up
                                                else if (dragSinceLastSlotChange < -lockedItemHeightPx * SWAP_THRESHOLD) {
                                                    // The top row cannot move further up; this bound
                                                    // stops removeAt(0) from being followed by an insert
                                                    // at index −1.
                                                    if (currentSlot > 0) {
                                                        current =
                                                            current.toMutableList().apply {
                                                                // This mirrors the downward swap. For [A, B, C] at
                                                                // slot 2, removing C leaves [A, B], and add(1, C)
                                                                // gives [A, C, B]. After the swap, the drag offset
                                                                // is measured from the new slot.
                                                                add(currentSlot - 1, removeAt(currentSlot))
                                                            }
                                                    }
                                                }
                                            },
                                        )
                                    },
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
                        )

                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The label is dimmed to half opacity only on the last enabled source,
                            // the one row whose tap is disabled.
                            Text(
                                text = id.label,
                                color =
                                    MaterialTheme.colorScheme.onSurface.copy(
                                        alpha =
                                            when {
                                                isLastEnabled -> 0.5f
                                                else -> 1f
                                            },
                                    ),
                                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            Text(
                                text = id.detail,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        // The checkmark follows membership in the collected `selected` set, so it
                        // updates as soon as a toggle's write comes back from AppSettings.
                        if (isEnabled) {
                            Icon(
                                imageVector = Icons.Rounded.Check,
                                contentDescription = stringResource(R.string.enabled),
                                modifier = Modifier.size(19.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
        }
    }
}
