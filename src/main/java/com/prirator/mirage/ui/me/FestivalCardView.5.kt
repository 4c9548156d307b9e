/*
 * Draws a holographic foil sheen over its container, reading the glass environment's tilt at each
 * draw so the gradient stops and angle follow device tilt.
 */
package com.prirator.mirage.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.prirator.mirage.ui.glass.GlassClockReader
import com.prirator.mirage.ui.glass.LocalGlassEnvironment
import com.prirator.mirage.ui.theme.MirageColors
import kotlin.math.max
import kotlin.ranges.coerceIn

/**
 * Holographic foil overlay.
 * A multi-stop diagonal gradient (aqua → pearl highlight → pink → clear)
 * in `BlendMode.Screen`, shifted by the live tilt value so tilting the
 * device sweeps the sheen across the surface — `GlassClockReader` gives
 * this overlay a live per-frame tilt dependency of its own.
 */
@Composable
private fun HolographicFoilSheen(
    intensity: Float = 0.28f,
    modifier: Modifier = Modifier,
) {
    val env = LocalGlassEnvironment.current
    GlassClockReader(env)
    // Keyed only on env and intensity, so tilt changes reuse this lambda and are picked up when it
    // reads tilt during drawing.
    val drawSheen: DrawScope.() -> Unit = remember(env, intensity) {
        {
            val tilt = env.tilt.value
            val w = size.width
            val h = size.height
            // Horizontal tilt slides the colour band along the gradient; vertical tilt skews its
            // direction.
            val shift = tilt.x * 0.35f
            val slant = tilt.y * 0.25f
            // Each stop is kept at or past the previous one so the stops stay in ascending order.
            val stop0 = (0.14f + shift).coerceIn(0f, 1f)
            // With tilt.x = -1 the shift is -0.35, giving stops 0, 0.05, 0.13, 0.27, 0.49, so the
            // band gathers near the start; with tilt.x = 1 they become 0.49, 0.69, 0.83, 0.97, 1.
            val stop1 = max(stop0, (0.34f + shift).coerceIn(0.05f, 0.9f))
            val stop2 = max(stop1, (0.48f + shift).coerceIn(0.1f, 0.95f))
            val stop3 = max(stop2, (0.62f + shift).coerceIn(0.15f, 0.98f))
            val stop4 = max(stop3, (0.84f + shift).coerceIn(0f, 1f))
            val stops: Array<Pair<Float, Color>> = arrayOf(
                stop0 to Color.Transparent,
                stop1 to MirageColors.aqua.copy(alpha = intensity * 0.75f),
                stop2 to MirageColors.pearl.copy(alpha = intensity),
                stop3 to MirageColors.pink.copy(alpha = intensity * 0.85f),
                stop4 to Color.Transparent,
            )
            // With slant 0.1 the gradient runs from (0.1w, 0) to (1.1w, h), so tilting y moves
            // both ends sideways together.
            val brush = Brush.linearGradient(
                colorStops = *stops,
                start = Offset(w * slant, 0f),
                end = Offset(w * (1f + slant), h),
            )
            // Screen blending can only lighten the content underneath, and the transparent end
            // stops leave it unchanged.
            drawRect(brush, blendMode = BlendMode.Screen)
        }
    }
    Box(
        modifier
            .fillMaxSize()
            .drawBehind(drawSheen)
    )
}
