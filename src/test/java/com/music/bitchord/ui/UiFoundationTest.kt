/*
 * Checks two UI building blocks under Robolectric. resolvePerformanceRefreshRate must choose among
 * the shadow display's supported modes. Haptics must turn a Haptic into vibrator primitives, but
 * only once the shadow vibrator reports both primitives as supported.
 */
package com.music.bitchord.ui

import android.content.Context
import android.os.Vibrator
import android.view.Display
import android.os.VibrationEffect.Composition.PRIMITIVE_CLICK
import android.os.VibrationEffect.Composition.PRIMITIVE_TICK
import androidx.test.core.app.ApplicationProvider
import com.music.bitchord.ui.haptics.Haptic
import com.music.bitchord.ui.haptics.Haptics
import com.music.bitchord.ui.performance.resolvePerformanceRefreshRate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowVibrator.PrimitiveEffect

@RunWith(RobolectricTestRunner::class)
class UiFoundationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun performanceModePicksTheHighestRateNotAboveTheSetting() {
        val display = ShadowDisplay.getDefaultDisplay()
        val w = display.mode.physicalWidth
        val h = display.mode.physicalHeight
        // Modes 1 to 3 share the default display's physical size at 60, 90 and 120 Hz. Mode 4 has
        // the highest rate but only half that size.
        ShadowDisplayManager.setSupportedModes(
            Display.DEFAULT_DISPLAY,
            Display.Mode(1, w, h, 60f), Display.Mode(2, w, h, 90f), Display.Mode(3, w, h, 120f),
            // Another resolution's mode is never chosen.
            Display.Mode(4, w / 2, h / 2, 144f),
        )
        val rate = { wanted: Int -> resolvePerformanceRefreshRate(ShadowDisplay.getDefaultDisplay(), wanted) }
        // 144 gives 120, not mode 4's 144. 100 gives 90, the highest rate at or below it. 30 still
        // gives 60, though no mode is that low.
        assertEquals(120, rate(144))
        assertEquals(90, rate(100))
        assertEquals(60, rate(30))
        // With no display the wanted rate comes back unchanged, here 120.
        assertEquals(120, resolvePerformanceRefreshRate(null, 120))
    }

    @Test
    fun hapticRhythmReachesTheVibrator() {
        // The shadow vibrator records each composed primitive, so the test can read back what play
        // sent.
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        Haptics(context).play(Haptic.Expand)
        // Without the tick and click primitives the device plays nothing.
        assertTrue(vibrator.primitiveSegmentsInPrimitiveEffects.orEmpty().isEmpty())
        vibrator.setSupportedPrimitives(listOf(PRIMITIVE_TICK, PRIMITIVE_CLICK))
        Haptics(context).play(Haptic.Expand)
        // Expand gives three primitives at rising scales of 0.30, 0.45 and 0.60: two ticks, then a
        // click. Each one after the first waits 12 ms after the one before.
        assertEquals(
            listOf(
                PrimitiveEffect(PRIMITIVE_TICK, 0.30f, 0),
                PrimitiveEffect(PRIMITIVE_TICK, 0.45f, 12),
                PrimitiveEffect(PRIMITIVE_CLICK, 0.60f, 12),
            ),
            vibrator.primitiveSegmentsInPrimitiveEffects,
        )
    }
}
