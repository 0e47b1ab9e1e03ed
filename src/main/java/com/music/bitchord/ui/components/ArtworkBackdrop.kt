package com.music.bitchord.ui.components

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.music.bitchord.data.model.artworkAt
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.ui.theme.ArtworkPalette

/**
 * Artwork-derived background, cut off at [washFraction]. A heavily blurred,
 * zoomed-in copy of the art fills the top of the backdrop (API 31+ only, and never
 * while [AppSettings.reduceDynamicBlur] is on; otherwise just the palette background
 * shows), with wash gradients on top so content stays readable.
 *
 * @param artPx decode size for the backdrop image.
 */
@Composable
fun ArtworkBackdrop(
    palette: ArtworkPalette,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    washFraction: Float = 0.72f,
    artPx: Int = 480,
) {
    val reduce by AppSettings.reduceDynamicBlur.collectAsStateWithLifecycle()
    // Modifier.blur is ignored below API 31, so without this check older devices would show the
    // art unblurred.
    val blur = !reduce && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    Box(modifier = modifier.background(palette.background), contentAlignment = Alignment.TopStart) {
        if (blur && imageUrl != null) {
            // Declared before the wash Box, so the wash draws over it.
            AsyncImage(
                model = artworkAt(imageUrl, artPx),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(washFraction) // only the art area gets blurred…
                    .graphicsLayer { scaleX = 1.4f; scaleY = 1.4f } // …and zoomed for abstraction
                    .blur(radius = 72.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded),
            )
        }
        // Wash stops, top → bottom. Where artwork shows (top) the wash is light so the
        // blurred color reads; where chrome and content sit (bottom) it's solid.
        val dark = isSystemInDarkTheme()
        // Alphas rise toward the bottom and run higher in dark theme; past washFraction the
        // gradient clamps to the opaque background. The fixed stops 0.20 and 0.55 stay in
        // ascending order only while washFraction exceeds 0.55.
        val washTop = if (dark) .4f else .08f
        val washMid = if (dark) .55f else .25f
        val washLow = if (dark) .85f else .72f
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to palette.background.copy(alpha = washTop),
                        0.20f to palette.background.copy(alpha = washMid),
                        0.55f to palette.background.copy(alpha = washLow),
                        washFraction to palette.background,
                    ),
                ),
        )
    }
}

/**
 * Artwork "wash": the palette tint covers the upper part of a page and is
 * gradient-masked into the solid background below, with two soft color blobs
 * around the point where the fade begins. Bottom is fully `background`.
 */
@Composable
fun ArtworkWash(
    palette: ArtworkPalette,
    modifier: Modifier = Modifier,
    /** Fraction of height down to which the wash stays at full tint. */
    washFraction: Float = 0.62f,
) {
    // With the default 0.62, the middle stops land at 0.62 + 0.38 × 0.35 ≈ 0.753 and 0.62 + 0.38 ×
    // 0.70 ≈ 0.886 of the height.
    Canvas(modifier = modifier.fillMaxSize()) {
        // Vertical tint wash: full tint down to washFraction, then fading into the background.
        drawRect(
            brush = Brush.verticalGradient(
                0f to palette.wash,
                washFraction to palette.wash,
                lerp(washFraction, 1f, .35f) to lerp(palette.wash, palette.background, .12f),
                lerp(washFraction, 1f, .70f) to lerp(palette.wash, palette.background, .55f),
                1f to palette.background,
            ),
        )
        // Blob centers sit just below where the fade starts: with 0.62 they are at 70% and 92% of
        // the height. Radii of 0.8 and 0.95 of the width let them spread past the side edges.
        blob(palette.accent.copy(alpha = .13f), Offset(.12f, .08f + washFraction), .8f)
        blob(palette.elevated.copy(alpha = .3f), Offset(.96f, .3f + washFraction), .95f)
    }
}

/** Soft radial color spot; [at] is relative to the size, radius relative to the width. */
private fun DrawScope.blob(color: Color, at: Offset, radiusFraction: Float) {
    val center = Offset(at.x * size.width, at.y * size.height)
    // Radius follows width only, so the spot stays circular; the gradient is fully transparent at
    // the circle's edge, so no hard rim shows.
    val radius = size.width * radiusFraction
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color, color.copy(alpha = 0f)),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}
