/*
 * Hosts the app's Compose UI and passes incoming intents to the deep-link handlers. The launch
 * intent goes to PlayerDeepLink and then MusicLink before any content is set, and onNewIntent
 * repeats this for intents delivered later. The composition reads theme, performance and glass
 * settings from AppSettings as lifecycle-aware state and re-runs applyPerformanceMode when the
 * performance settings change. It then gives BitChordApp an overscroll factory, the glass flag and
 * a shared layer backdrop through composition locals.
 */
package com.music.bitchord

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.ThemeMode
import com.music.bitchord.playback.MusicLink
import com.music.bitchord.playback.PlayerDeepLink
import com.music.bitchord.ui.components.LocalAppBackdrop
import com.music.bitchord.ui.components.LocalLiquidGlassEnabled
import com.music.bitchord.ui.components.backdrop.backdrops.rememberLayerBackdrop
import com.music.bitchord.ui.performance.resolvePerformanceRefreshRate
import com.music.bitchord.ui.theme.BitChordTheme
import com.music.bitchord.ui.utils.rememberIosOverscrollFactory

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Consumed before setContent, so any link in the launch intent is handed off before the
        // first composition.
        PlayerDeepLink.consume(intent)
        MusicLink.consume(intent)

        setContent {
            val theme by AppSettings.themeMode.collectAsStateWithLifecycle()
            val highPerformance by AppSettings.highPerformanceMode.collectAsStateWithLifecycle()
            val liquidGlassEnabled by AppSettings.liquidGlass.collectAsStateWithLifecycle()
            val overscrollFactory = rememberIosOverscrollFactory()
            val performanceRefreshRate by AppSettings.performanceRefreshRate.collectAsStateWithLifecycle()
            val composeView = LocalView.current
            // Keyed on both settings and the host view, so a change to any of them restarts the
            // effect and reapplies the refresh-rate preferences.
            LaunchedEffect(highPerformance, performanceRefreshRate, composeView) {
                applyPerformanceMode(highPerformance, performanceRefreshRate, composeView)
            }
            // SYSTEM follows the device's dark-mode setting, while LIGHT and DARK ignore it.
            val useDarkTheme = when (theme) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }

            BitChordTheme(useDarkTheme) {
                val backgroundColor = MaterialTheme.colorScheme.background
                // Fills the backdrop layer with the window background before drawing its content.
                val paintBackdrop: ContentDrawScope.() -> Unit = remember(backgroundColor) {
                    {
                        drawRect(color = backgroundColor)
                        drawContent()
                    }
                }
                // This one backdrop instance is both provided through LocalAppBackdrop and passed
                // directly to BitChordApp.
                val appBackdrop = rememberLayerBackdrop(
                    onDrawSurface = paintBackdrop,
                )

                CompositionLocalProvider(
                    LocalOverscrollFactory provides overscrollFactory,
                    LocalLiquidGlassEnabled provides liquidGlassEnabled,
                    LocalAppBackdrop provides appBackdrop,
                ) {
                    // Supplies the measured maximum width, which BitChordApp receives as
                    // compactWidth.
                    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        BitChordApp(
                            useDarkTheme = useDarkTheme,
                            compactWidth = maxWidth,
                            appBackdrop = appBackdrop,
                        )
                    }
                }
            }
        }
    }

    /**
     * When enabled, sets the window's preferred refresh rate to the resolved target; when
     * disabled, writes 0, which leaves the choice to the system. On API 35 and later it also turns
     * off balanced frame-rate power savings and requests the target rate on the view, or restores
     * the default frame-rate category when disabled.
     */
    private fun applyPerformanceMode(
        enabled: Boolean,
        refreshRate: Int,
        composeView: android.view.View,
    ) {
        val targetRefreshRate = resolvePerformanceRefreshRate(composeView.display, refreshRate)
        // Reassigning the attributes is what makes the window pick up the changed
        // preferredRefreshRate.
        window.attributes = window.attributes.apply {
            preferredRefreshRate = if (enabled) targetRefreshRate.toFloat() else 0f
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setFrameRatePowerSavingsBalanced(!enabled)
            composeView.setRequestedFrameRate(
                if (enabled) {
                    targetRefreshRate.toFloat()
                } else {
                    View.REQUESTED_FRAME_RATE_CATEGORY_DEFAULT
                },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one instead of the
        // launch intent.
        setIntent(intent)
        PlayerDeepLink.consume(intent)
        MusicLink.consume(intent)
    }
}
