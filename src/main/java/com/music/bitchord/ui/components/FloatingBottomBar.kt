package com.music.bitchord.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.ui.haptics.Haptic
import com.music.bitchord.ui.haptics.rememberHaptics
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.materials.HazeMaterials
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Share of the horizontal stretch that is applied as vertical squash to the indicator pill. */
private const val SQUASH = 0.5f
/** How much the pill stretches horizontally while it trails its target — the "jelly". */
private const val STRETCH = 0.16f
/** Inset between the outer capsule edge and the sliding indicator pill. */
val PILL_INSET = 6.dp
/** Vertical space above/below each item's icon+label. */
val TAB_VERTICAL_PADDING = 9.dp
/** Gap between the tab icon and its label. */
val TAB_ICON_LABEL_GAP = 2.dp

/** Spring used for the pill slide and the tab icon pop. */
private val GlassSpring: SpringSpec<Float> = spring(dampingRatio = 0.72f, stiffness = 320f)

/**
 * Floating capsule bottom bar with a sliding indicator pill.
 *
 * The pill slides under your finger while dragging. Releasing after dragging more
 * than about a third of a tab commits to the tab the drag ended on.
 */
@Composable
fun FloatingBottomBar(
    tabs: List<BottomTab>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(50)   // fully-rounded capsule
    val background = MaterialTheme.colorScheme.surface
    val reduceDynamicBlur by AppSettings.reduceDynamicBlur.collectAsStateWithLifecycle()
    // Liquid glass effect, when enabled and supported
    val glassEnabled = LocalLiquidGlassEnabled.current
    val useGlass = glassEnabled && isGlassSupported()

    // Tab-change snap (slide + scale): a snappy glass spring normally, an instant jump
    // when the user asked the app to reduce animations.
    val reduceAnimation by AppSettings.reduceAnimation.collectAsStateWithLifecycle()
    // snap makes both the pill slide and the icon pop jump instantly. The tint fade below keeps
    // its own tween either way.
    val glassSpec = if (reduceAnimation) snap<Float>() else GlassSpring

    // Drag offset in pixels from the resting (selected) tab position. Applied on top of
    // the persistent selectedIndex-based pill offset below so the pill visibly chases
    // the finger during a drag instead of staying put and only moving on release.
    var dragOffsetPx by remember { mutableFloatStateOf(0f) }

    // Haptic ticks while dragging across tabs.
    val haptics = rememberHaptics()

    val density = LocalDensity.current
    // Keep a current reference to selectedIndex so pointerInput doesn't restart on tab change.
    val currentSelectedIndex by rememberUpdatedState(selectedIndex)
    // The measured height of the Row also sets the pill height. Until the first measurement, the
    // width is 0 and the pill is not drawn.
    var rowSizePx by remember { mutableStateOf(IntSize.Zero) }
    // This must match the Arrangement.spacedBy(6.dp) of the Row below. Otherwise the pill offsets
    // drift away from the real tab positions, more so for later tabs.
    val spacingPx = with(density) { 6.dp.toPx() }
    val itemCount = tabs.size
    // Width of one tab and distance between tab starts, accounting for the gaps between tabs:
    val tabWidthPx = if (rowSizePx.width > 0 && itemCount > 0) {
        (rowSizePx.width - spacingPx * (itemCount - 1)) / itemCount
    } else 0f
    // Step between tab starts is one tab width plus one gap. With a 300px row, a 6px gap and 3
    // tabs, each tab is (300 − 12) / 3 = 96px and the step is 306 / 3 = 102px, so tab 2 starts at
    // 204px.
    val tabStepPx = if (rowSizePx.width > 0 && itemCount > 0) {
        (rowSizePx.width + spacingPx) / itemCount
    } else 0f

    // Pill offset (dynamically adapting to rendered width changes):
    val resting = if (tabStepPx > 0f) selectedIndex * tabStepPx else 0f
    // The drag offset rides on top of the resting slot. Before the row is first measured, the pill
    // sits at 0.
    val pillTarget = if (tabStepPx > 0f) resting + dragOffsetPx else 0f

    // Animate pill position towards its target with glassSpec.
    val pillX by animateFloatAsState(pillTarget, glassSpec, label = "pillOffset")

    // |pillTarget - pillX| measures how far the animated pill trails its target;
    // the farther it lags (e.g. right after a tab change), the more
    // it stretches. The distance is normalised by tabStepPx for *constant* stretch strength no matter
    // how wide the tab row is.
    val stretchAmount =
        if (tabStepPx > 0f) (abs(pillTarget - pillX) / tabStepPx).coerceIn(0f, 1f) else 0f

    // Vertical scale of the pill; it squashes by SQUASH times the horizontal stretch while the jelly-slide is moving
    val pillScaleY = 1f - STRETCH * stretchAmount * SQUASH

    // Track last tab announced via haptics so we can fire a light tick crossing.
    var lastTickTab by remember { mutableIntStateOf(selectedIndex) }

    // When the external selection changes (e.g. a tab tap), clear any
    // leftover drag offset so the pill settles cleanly on the new slot instead of
    // staying displaced by a finished drag. The pill then animates
    // from its current position to the new resting position (no jump).
    LaunchedEffect(selectedIndex) {
        // A tab tap never goes through onDragEnd, so this is what clears an offset left from an
        // earlier drag whenever the selection moves.
        dragOffsetPx = 0f
    }

    Box(
        modifier = modifier
            .navigationBarsPadding()
            .padding(horizontal = PAGE_GUTTER)
            .padding(bottom = 2.dp)
            .fillMaxWidth()
            .clip(shape)
            .then(
                when {
                    // Reduced blur wins over liquid glass. The haze effect is used only when
                    // neither applies.
                    reduceDynamicBlur -> Modifier.background(background)
                    useGlass -> Modifier.liquidGlass(shape)
                    else -> Modifier.optimizedHazeEffect(hazeState, HazeMaterials.regular(background))
                }
            )
            .border(GLASS_EDGE_WIDTH, GLASS_EDGE_COLOR, shape)
            .padding(horizontal = PILL_INSET, vertical = PILL_INSET),
        contentAlignment = Alignment.TopStart,
    ) {
        // Sliding primary-tinted pill running behind the item row, one tab wide
        // and as tall as the measured row.
        if (tabWidthPx > 0f) {
            Box(
                modifier = Modifier
                    .width(with(density) { tabWidthPx.toDp() })
                    .height(with(density) { rowSizePx.height.toDp() })
                    .graphicsLayer {
                        // Translation happens in the graphics layer, so moving the pill never
                        // re-measures the Box. An offset of 0 lines up with the first tab because
                        // the pill and the Row share the same inset origin.
                        translationX = pillX
                        // Stretch horizontally and squash vertically while the pill trails its target
                        scaleX = 1f + STRETCH * stretchAmount
                        // At full lag (stretchAmount 1) the pill is 1.16 wide and 0.92 tall. At
                        // rest both scales are 1.
                        scaleY = pillScaleY
                    }
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { rowSizePx = it }
                .pointerInput(tabStepPx) {
                    // This total is reset at every drag start. It is kept across callbacks so the
                    // release decision sees the whole gesture, not just the last delta.
                    var gestureTotalDx = 0f

                    // Detect horizontal drags. onDragStart resets total, onDragEnd decides which tab to snap to.
                    // onDrag accumulates dx and updates dragOffsetPx live for pill follow-finger effect.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            gestureTotalDx = 0f
                            lastTickTab = currentSelectedIndex
                        },
                        onDragEnd = {
                            // Commit drag gesture: decide target tab based on total drag distance.
                            // If drag > 35% of a tab step, advance/retract one or more tabs. Otherwise, snap back to current.
                            if (tabStepPx > 0f) {
                                val ratio = gestureTotalDx / tabStepPx
                                val adjust = when {
                                    // Rounding alone would turn a ratio of 0.4 into 0, so max
                                    // forces at least one tab once past the 0.35 threshold. A
                                    // ratio of 1.6 rounds to 2 and commits two tabs in one drag.
                                    ratio > 0.35f -> max(1, ratio.roundToInt())
                                    ratio < -0.35f -> min(-1, ratio.roundToInt())
                                    else -> 0
                                }
                                // An empty tab list cannot reach this line, because tabStepPx is
                                // only positive when itemCount > 0. Without that guard,
                                // coerceIn(0, -1) would throw.
                                val targetIndex = (currentSelectedIndex + adjust)
                                    .coerceIn(0, tabs.lastIndex)

                                // Only trigger tab change if target differs from current.
                                if (targetIndex != currentSelectedIndex) {
                                    // The drag offset is cleared after this call whether or not
                                    // the tab changed. A drag that stays under the threshold
                                    // therefore springs the pill back to its resting slot.
                                    onTabSelected(targetIndex)
                                }
                            }
                            // Reset drag offset in all cases.
                            dragOffsetPx = 0f
                        },
                        onDragCancel = {
                            dragOffsetPx = 0f
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            // Accumulate gesture distance for committal decision on release.
                            gestureTotalDx += dragAmount

                            // Live drag offset, damped to a quarter when dragging past the first/last tab.
                            dragOffsetPx = when {
                                // Past the last tab (or before the first, below), the pill moves a
                                // quarter of the finger distance. An 80px overdrag shows as 20px
                                // of travel, while gestureTotalDx keeps the full amount for the
                                // release decision.
                                gestureTotalDx > 0f && currentSelectedIndex == tabs.lastIndex ->
                                    gestureTotalDx * 0.25f

                                gestureTotalDx < 0f && currentSelectedIndex == 0 ->
                                    gestureTotalDx * 0.25f

                                else -> gestureTotalDx
                            }

                            // Tick haptic when live drag passes each tab.
                            // Use dragOffsetPx (live drag) instead of committed offset for immediate feedback during drag.
                            val liveTarget = (currentSelectedIndex + dragOffsetPx / tabStepPx)
                                .coerceIn(0f, tabs.lastIndex.toFloat())
                                .roundToInt()
                            if (liveTarget != lastTickTab) {
                                haptics.play(Haptic.Tick)
                                lastTickTab = liveTarget
                            }
                        },
                    )
                },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Adapt tab colors based on glass effect
            val contentColor = glassContentColor()
            // Null tints make BottomBarItem fall back to the theme's primary and onSurfaceVariant
            // colours.
            val selectedTint = if (useGlass) contentColor else null
            val unselectedTint = if (useGlass) contentColor.copy(alpha = 0.65f) else null

            tabs.forEachIndexed { index, tab ->
                BottomBarItem(
                    tab = tab,
                    selected = index == selectedIndex,
                    glassSpec = glassSpec,
                    onClick = { onTabSelected(index) },
                    modifier = Modifier.weight(1f),
                    selectedTint = selectedTint,
                    unselectedTint = unselectedTint,
                )
            }
        }
    }
}

@Composable
private fun BottomBarItem(
    tab: BottomTab,
    selected: Boolean,
    glassSpec: AnimationSpec<Float>,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selectedTint: Color? = null,
    unselectedTint: Color? = null,
) {
    // Snappy "blob" pop on the icon as the tab becomes active.
    val iconScale by animateFloatAsState(
        targetValue = if (selected) 1.08f else 1f,
        animationSpec = glassSpec,
        label = "tabScale",
    )

    // Selection feedback for the bottom-navigation tabs.
    val haptics = rememberHaptics()

    // Use colors passed as parameters (for glass effect) or fallback to primary/onSurfaceVariant
    val tintBase = if (selected) {
        selectedTint ?: MaterialTheme.colorScheme.primary
    } else {
        unselectedTint ?: MaterialTheme.colorScheme.onSurfaceVariant
    }
    val animatedTint by animateColorAsState(tintBase, tween(200), label = "tabTint")

    val interaction = remember { MutableInteractionSource() }
    // The haptic plays only when an unselected tab is tapped, but onClick still fires on a
    // reselect. With indication set to null, no ripple is drawn; the clip only shapes the tap
    // area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = {
                    if (!selected) haptics.play(Haptic.Select)
                    onClick()
                },
            )
            .padding(vertical = TAB_VERTICAL_PADDING),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = tab.icon,
            contentDescription = tab.label,
            modifier = Modifier
                .size(25.dp)
                .graphicsLayer {
                    // Scaling in the graphics layer leaves layout untouched, so the icon pop never
                    // pushes the label or changes the row height.
                    scaleX = iconScale
                    scaleY = iconScale
                },
            tint = animatedTint,
        )
        Spacer(Modifier.height(TAB_ICON_LABEL_GAP))
        Text(
            text = tab.label,
            color = animatedTint,
            style = MaterialTheme.typography.labelSmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
