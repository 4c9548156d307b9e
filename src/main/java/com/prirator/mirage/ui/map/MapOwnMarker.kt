/*
 * Draws the viewer's ringed avatar as a single child of a full-size layout and moves it to the
 * point the frame resolver reports. The measure policy measures the child once. During placement
 * it reads the current frame, converts the point from dp-scale units to pixels, and centres the
 * marker there.
 */
package com.prirator.mirage.ui.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.prirator.mirage.ui.components.Avatar
import kotlin.math.roundToInt

/**
 * The viewer's own avatar, ringed in white, placed at the user's screen point of the current map frame.
 *
 * A full-size custom layout positions the single marker child; the point is resolved at placement time,
 * and the marker is only placed while it lies within the viewport plus an 80-unit margin.
 */
@Composable
fun MapOwnMarker(
    ownName: String,
    ownPhotoUrl: String?,
    frameResolver: MapFrameResolver,
    modifier: Modifier = Modifier,
) {
    // Multiplies map points into pixels. For example, at density 2.5 a point x of 100 becomes 250
    // px.
    val density = LocalDensity.current.density
    // Rebuilt only when the resolver or the density changes.
    val policy = remember(frameResolver, density) {
        // The content always emits exactly one Box, so first() is the marker.
        MeasurePolicy { measurables, constraints ->
            val pin = measurables.first().measure(constraints.copy(minWidth = 0, minHeight = 0))
            layout(constraints.maxWidth, constraints.maxHeight) {
                // Resolving inside the placement block means each placement pass uses the current
                // frame rather than the one seen during measurement.
                val layout = frameResolver.resolve()
                // No position on the world yet, so nothing to draw.
                val point = layout.userScreenPoint ?: return@layout
                if (MapRect(-80.0, -80.0, layout.viewportSize.width + 160.0, layout.viewportSize.height + 160.0).contains(point)) {
                    // Subtracting half the pin size centres it on the point. At density 2.5 the
                    // 40.dp pin is 100 px, so x 250 becomes 200.
                    pin.place(
                        (point.x * density).roundToInt() - pin.width / 2,
                        (point.y * density).roundToInt() - pin.height / 2,
                    )
                }
            }
        }
    }

    Layout(
        modifier = modifier.fillMaxSize(),
        measurePolicy = policy,
        content = {
            Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                Avatar(
                    ownName,
                    ownPhotoUrl,
                    40.dp,
                )
                // Drawn after the Avatar, so the ring sits on top. The radius is reduced by the
                // stroke so the line stays inside the box: at 40 px with a 2.5 px stroke, 18.75 +
                // 1.25 = 20.
                Canvas(Modifier.size(40.dp)) {
                    val stroke = 2.5.dp.toPx()
                    drawCircle(
                        color = Color.White,
                        radius = (size.minDimension - stroke) * 0.5f,
                        style = Stroke(stroke),
                    )
                }
            }
        },
    )
}
