/*
 * Renders the map's canvas elements inside a Compose DrawScope, converting dp-based positions to
 * pixels by multiplying with the density factor d. The stage marker is drawn back to front: aura,
 * name pill and label, core, highlight, rim, then glyph, so each later call paints over the
 * earlier ones. The user indicator combines a heading wedge with a glow whose size follows
 * elapsed, so calling it with an advancing elapsed animates it. The blurred stroke draws through
 * the native Android canvas using a caller-owned Paint and cached blur filters. Screen projection,
 * the rounded polygon path and the accent lookup feed these draw calls.
 */
package com.prirator.mirage.ui.map

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.POIKind
import com.prirator.mirage.ui.theme.MirageColors
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

// Drawing helpers of the map canvas layer: the stage marker,
// the user heading indicator, a blurred stroke, projection to screen pixels,
// a rounded polygon path builder and the accent colour lookup for points of interest.

private fun DrawScope.drawStageMarker(
    item: PositionedPlace,
    pillRect: MapRect?,
    selectedPlaceId: String?,
    relZoom: Double,
    d: Float,
    iconPainter: VectorPainter,
    pillLayout: TextLayoutResult?,
) {
    // The selected flag switches every size, alpha and stroke width below between its selected and
    // unselected values.
    val selected = item.id == selectedPlaceId
    // 0..1 growth factor as the zoom rises from 1.1 to 1.9.
    val lifted = ((relZoom - 1.1) / 0.8).coerceIn(0.0, 1.0)

    // Stage core radius
    val core = if (selected) 40.0 else (24.0 + 10.0 * lifted)
    // The core value is a diameter in dp, so it is halved and scaled to pixels; for example, with
    // lifted at 0.5 the core is 29 dp, giving coreR 14.5 px at d 1 or 29 px at d 2.
    val coreR = (core * 0.5 * d).toFloat()
    val center = Offset((item.screenPoint.x * d).toFloat(), (item.screenPoint.y * d).toFloat())

    // Aura — pink haze behind everything
    val auraR = coreR + (if (selected) 14f else 8f) * d
    // The gradient radius equals the circle radius, so the haze fades fully to transparent at its
    // edge; for example, an unselected marker with coreR 29 px at d 2 gets auraR 29 + 16 = 45 px.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                MirageColors.pink.copy(alpha = if (selected) 0.52f else 0.24f),
                MirageColors.aqua.copy(alpha = if (selected) 0.22f else 0.09f),
                Color.Transparent,
            ),
            center = center, radius = auraR,
        ),
        radius = auraR, center = center,
    )

    // Name pill — violet→plum fill with the label centred inside.
    if (pillRect != null && pillLayout != null) {
        val topLeft = Offset((pillRect.minX * d).toFloat(), (pillRect.minY * d).toFloat())
        val size = Size((pillRect.width * d).toFloat(), (pillRect.height * d).toFloat())
        // A corner radius of half the height gives the pill fully round ends.
        val corner = CornerRadius(size.height * 0.5f, size.height * 0.5f)
        drawRoundRect(
            brush = Brush.linearGradient(
                colors = listOf(MirageColors.violet.copy(alpha = 0.86f), MirageColors.plum.copy(alpha = 0.78f)),
                start = topLeft,
                end = Offset(topLeft.x + size.width, topLeft.y + size.height),
            ),
            topLeft = topLeft, size = size, cornerRadius = corner,
        )
        // Pearl→pink→aqua gradient rim, brighter when selected.
        drawRoundRect(
            brush = Brush.linearGradient(
                colors = listOf(
                    MirageColors.pearl.copy(alpha = if (selected) 0.85f else 0.45f),
                    MirageColors.pink.copy(alpha = if (selected) 0.78f else 0.34f),
                    MirageColors.aqua.copy(alpha = if (selected) 0.75f else 0.32f),
                ),
                start = topLeft,
                end = Offset(topLeft.x + size.width, topLeft.y + size.height),
            ),
            topLeft = topLeft, size = size, cornerRadius = corner,
            style = Stroke(width = (if (selected) 1.4f else 0.9f) * d),
        )
        // The label is centred by splitting the leftover space evenly; for example, a 100 px pill
        // with an 80 px label puts the label 10 px in from the left.
        drawText(
            textLayoutResult = pillLayout,
            topLeft = Offset(
                topLeft.x + (size.width - pillLayout.size.width) * 0.5f,
                topLeft.y + (size.height - pillLayout.size.height) * 0.5f,
            ),
        )
    }

    // Core gradient
    drawCircle(
        brush = Brush.linearGradient(
            colors = listOf(MirageColors.plum.copy(alpha = 0.92f), MirageColors.violet.copy(alpha = 0.95f)),
            start = Offset(center.x - coreR, center.y - coreR),
            end = Offset(center.x + coreR, center.y + coreR),
        ),
        radius = coreR, center = center,
    )
    // inner lift highlight
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color.White.copy(alpha = 0.32f), Color.Transparent),
            center = Offset(center.x - coreR * 0.25f, center.y - coreR * 0.35f),
            radius = coreR * 1.05f,
        ),
        radius = coreR, center = center,
    )
    // rim
    drawCircle(
        brush = Brush.linearGradient(
            colors = listOf(MirageColors.pink, MirageColors.pearl, MirageColors.aqua),
            start = Offset(center.x - coreR, center.y - coreR),
            end = Offset(center.x + coreR, center.y + coreR),
        ),
        radius = coreR, center = center,
        style = Stroke(width = (if (selected) 2.4f else 1.4f) * d),
    )

    // White-tinted stage glyph centred on the core
    val iconSize = (if (selected) 18f else 12f + lifted.toFloat() * 4f) * d
    // The painter draws from the local origin, so translating to the icon's top-left corner
    // centres it on the core; the unselected size runs from 12·d at lifted 0 to 16·d at lifted 1.
    val tl = Offset(center.x - iconSize * 0.5f, center.y - iconSize * 0.5f)
    translate(tl.x, tl.y) {
        with(iconPainter) { draw(Size(iconSize, iconSize), colorFilter = ColorFilter.tint(Color.White)) }
    }
}

private fun DrawScope.drawUserIndicator(
    ptDp: MapPoint,
    headingDegrees: Double?,
    coneHalfDeg: Double,
    northAngleRadians: Double,
    rotation: Double,
    elapsed: Double,
    d: Float,
) {
    val center = Offset((ptDp.x * d).toFloat(), (ptDp.y * d).toFloat())

    // Direction cone drawn as a pie arc
    if (headingDegrees != null) {
        // Compass degrees are turned into drawArc's frame, where 0 means 3 o'clock and angles run
        // clockwise, hence the −π/2; for example, heading 90 with no north angle or rotation gives
        // 0 and points right.
        val angleRad = headingDegrees * PI / 180.0 + northAngleRadians + rotation - PI / 2.0
        val angleDeg = (angleRad * 180.0 / PI).toFloat()
        // The cone spreads half its angle each way from the heading, so a half angle of 30 sweeps
        // 60 degrees.
        val half = coneHalfDeg.toFloat()
        val coneRadius = 78f * d
        // Radial gradient fades the cone from opaque to transparent along its radius.
        val brush = Brush.radialGradient(
            colors = listOf(
                MirageColors.pearl.copy(alpha = 0.62f),
                MirageColors.pearl.copy(alpha = 0.24f),
                Color.Transparent,
            ),
            center = center, radius = coneRadius,
        )
        // With useCenter set, the arc closes through the centre and forms a filled wedge.
        drawArc(
            brush = brush,
            startAngle = angleDeg - half,
            sweepAngle = half * 2f,
            useCenter = true,
            topLeft = Offset(center.x - coneRadius, center.y - coneRadius),
            size = Size(coneRadius * 2f, coneRadius * 2f),
        )
    }

    // Pulsing glow: radius 28-32, opaque core up to 20.
    val pulse = (0.5 + 0.5 * sin(elapsed * 2.1))
    // The pulse swings between 0 and 1, so the glow radius oscillates between 28 and 32 dp.
    val glow = 28.0 + 4.0 * pulse
    val glowR = glow.toFloat() * d
    // The first colour stop is a fraction of the changing radius, which keeps the opaque core at
    // 20 dp: 20/28 ≈ 0.71 at the smallest glow and 0.625 at the largest. The next stop sits
    // halfway between that fraction and 1.
    val coreStop = (20.0 / glow).toFloat()
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = arrayOf(
                coreStop to MirageColors.pearl.copy(alpha = 0.42f),
                (coreStop + 1f) * 0.5f to MirageColors.pearl.copy(alpha = 0.10f),
                1.0f to Color.Transparent,
            ),
            center = center, radius = glowR,
        ),
        radius = glowR, center = center,
    )
}

private fun DrawScope.drawBlurredStroke(
    path: Path,
    color: Color,
    strokeWidthPx: Float,
    blurRadiusPx: Float,
    paint: android.graphics.Paint,
    blurFilters: BlurFilterCache,
) {
    // The shared Paint has only its colour, stroke width and mask filter overwritten here; its
    // style and all other settings stay as the caller set them.
    val canvas = drawContext.canvas
    paint.color = color.toArgb()
    paint.strokeWidth = strokeWidthPx
    // Blur mask filters are looked up by radius rather than built on every call.
    paint.maskFilter = blurFilters[blurRadiusPx]
    canvas.nativeCanvas.drawPath(path.asAndroidPath(), paint)
}

// Helpers
private fun screenPx(
    projection: MapProjection,
    c: Coordinate,
    relZoom: Double,
    boundsMin: MapPoint,
    d: Float,
): Offset {
    val p = projection.point(c)
    // The projected point is scaled by relZoom before the bounds origin is subtracted, so
    // boundsMin is in zoomed units; for example, p.x 100 at relZoom 2 minus 150 gives 50 dp, which
    // is 150 px at d 3.
    val x = p.x * relZoom - boundsMin.x
    val y = p.y * relZoom - boundsMin.y
    return Offset((x * d).toFloat(), (y * d).toFloat())
}

private fun roundedPolygonPath(points: List<Offset>, radius: Float): Path {
    val path = Path()
    val n = points.size
    // Fewer than three points produce an empty path.
    if (n < 3) return path
    for (i in 0 until n) {
        val prev = points[(i - 1 + n) % n]
        val curr = points[i]
        val next = points[(i + 1) % n]
        val dPrev = hypot(prev.x - curr.x, prev.y - curr.y)
        val dNext = hypot(next.x - curr.x, next.y - curr.y)
        // The corner cut is capped at a quarter of each adjacent edge, so the cuts at the two ends
        // of an edge never overlap; for example, radius 10 with edges of 20 and 100 gives r 5.
        val r = min(radius, min(dPrev * 0.25f, dNext * 0.25f))
        // Zero-length edges leave the corner point unshifted.
        val pIn = Offset(
            curr.x + (if (dPrev > 0f) (prev.x - curr.x) / dPrev * r else 0f),
            curr.y + (if (dPrev > 0f) (prev.y - curr.y) / dPrev * r else 0f),
        )
        val pOut = Offset(
            curr.x + (if (dNext > 0f) (next.x - curr.x) / dNext * r else 0f),
            curr.y + (if (dNext > 0f) (next.y - curr.y) / dNext * r else 0f),
        )
        // The first corner starts the path, and later corners draw a straight line along the edge
        // to their entry point. The quadratic curve then uses the true vertex as its control point
        // to round the corner.
        if (i == 0) path.moveTo(pIn.x, pIn.y) else path.lineTo(pIn.x, pIn.y)
        path.quadraticTo(curr.x, curr.y, pOut.x, pOut.y)
    }
    // Closing adds the last straight edge, from the final corner's exit point back to the first
    // corner's entry point.
    path.close()
    return path
}

/**
 * Related kinds share an accent, and kinds not listed fall back to pearl at 0.85 alpha, while
 * toilet uses fully opaque pearl.
 */
private fun poiAccentColor(kind: POIKind): Color =
    when (kind) {
        POIKind.bar -> MirageColors.burntOrange
        POIKind.food -> MirageColors.burntOrange
        POIKind.art -> MirageColors.pink
        POIKind.experience -> MirageColors.pink
        POIKind.water -> MirageColors.aqua
        POIKind.medical -> MirageColors.medical
        POIKind.toilet -> MirageColors.pearl
        POIKind.exit -> MirageColors.amber
        else -> MirageColors.pearl.copy(alpha = 0.85f)
    }
