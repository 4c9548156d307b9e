/*
 * Draws map overlays onto a Compose DrawScope: a moving shimmer along constellation edges, leader
 * lines, and POI and stage markers. Every map coordinate is multiplied by d before it becomes a
 * pixel offset. drawPlacedPlaces draws all POIs first and then the stages, so stages cover POIs.
 * Each POI marker is built as a stack of glow, gradient fill, highlight, outline and icon, all
 * faded by the item's visibility.
 */
package com.prirator.mirage.ui.map

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.text.TextLayoutResult
import com.prirator.mirage.core.model.POIKind
import com.prirator.mirage.ui.theme.MirageColors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Draws one short bright streak on an edge, with its position taken from the edge's own phase plus
 * elapsed time t, so different edges streak out of step.
 */
private fun DrawScope.drawShimmer(
    edge: ConstellationEdge,
    control: MapPoint,
    color: Color,
    t: Double,
    alpha: Float,
    dotThickness: Float,
    d: Float,
) {
    val dx = edge.to.x - edge.from.x
    val dy = edge.to.y - edge.from.y
    // Edges this short get no shimmer.
    if (sqrt(dx * dx + dy * dy) <= 16.0) return

    // The shimmer is a short segment of the edge centred on a point that cycles from 0 to 1.
    val shimmer = (edge.shimmerPhase + t * 0.22).mod(1.0)
    // Kotlin's Double.mod keeps the result in [0, 1) for a positive divisor. For example,
    // shimmerPhase 0.9 at t = 1 gives 1.12 mod 1 = 0.12.
    val trail = 0.16
    // The segment reaches trail on each side of the centre and is clamped to the edge. Shimmer
    // 0.12 gives 0.0..0.28, and 0.95 gives 0.79..1.0, so the streak shortens as it leaves either
    // end.
    val starts = max(0.0, shimmer - trail)
    val ends = min(1.0, shimmer + trail)
    if (ends <= starts) return

    // Three samples along the edge through control form a two-segment path, which is then scaled
    // by d into pixels.
    val startPoint = pointAlongEdge(edge, control, starts)
    val middlePoint = pointAlongEdge(edge, control, shimmer)
    val endPoint = pointAlongEdge(edge, control, ends)
    val start = Offset((startPoint.x * d).toFloat(), (startPoint.y * d).toFloat())
    val middle = Offset((middlePoint.x * d).toFloat(), (middlePoint.y * d).toFloat())
    val end = Offset((endPoint.x * d).toFloat(), (endPoint.y * d).toFloat())
    val path = Path().apply {
        moveTo(start.x, start.y)
        lineTo(middle.x, middle.y)
        lineTo(end.x, end.y)
    }

    // The gradient runs from start to end, fading to transparent at both ends with white between
    // two tinted stops.
    drawPath(
        path = path,
        brush = Brush.linearGradient(
            colors = listOf(
                Color.Transparent,
                color.copy(alpha = alpha * 0.85f),
                Color.White.copy(alpha = alpha * 0.96f),
                color.copy(alpha = alpha * 0.85f),
                Color.Transparent,
            ),
            start = start,
            end = end,
        ),
        style = Stroke(width = 3.2f * dotThickness * d, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
    // Radial glow at the shimmer centre, acting as the streak's bright head. Its size scales with
    // dotThickness as the stroke does.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color.White.copy(alpha = alpha * 0.95f),
                color.copy(alpha = alpha * 0.55f),
                Color.Transparent,
            ),
            center = middle,
            radius = (7.5f * dotThickness * d),
        ),
        radius = 7.5f * dotThickness * d,
        center = middle,
    )
}

private fun DrawScope.drawLeaderLines(
    lines: Collection<MapLabelPlacer.MapLeaderLine>,
    d: Float,
) {
    // With no lines there is nothing to draw, so the colour and width are never built.
    if (lines.isEmpty()) return
    val color = MirageColors.pearl.copy(alpha = 0.6f)
    val width = 1.0f * d
    lines.forEach { line ->
        drawLine(
            color = color,
            start = Offset((line.start.x * d).toFloat(), (line.start.y * d).toFloat()),
            end = Offset((line.end.x * d).toFloat(), (line.end.y * d).toFloat()),
            strokeWidth = width,
            cap = StrokeCap.Round,
        )
    }
}

private fun DrawScope.drawPlacedPlaces(
    frame: MapFrameLayout,
    selectedPlaceId: String?,
    activeFilters: Set<MapFilterChip>,
    d: Float,
    stagePainter: VectorPainter,
    poiPainters: Map<POIKind, VectorPainter>,
    stageTextLayouts: Map<String, TextLayoutResult>,
) {
    // Ids that have no entry in placeById are skipped silently rather than failing.
    frame.placement.placedPoiIds.forEach { id ->
        val item = frame.placeById[id] ?: return@forEach
        drawPoiMarker(item, selectedPlaceId, activeFilters, d, poiPainters)
    }
    // Sorting by a Boolean puts false before true, so the selected stage is drawn last and lands
    // on top. The sort is stable, so the other stages keep their order.
    frame.placement.placedStages.values.sortedBy { it.id == selectedPlaceId }.forEach { stage ->
        val item = frame.placeById[stage.id] ?: return@forEach
        val sp = item.place as? MapPlace.StagePlace ?: return@forEach
        // The text layout may be missing, in which case drawStageMarker receives null.
        val textLayout = stageTextLayouts[sp.stage.id]
        drawStageMarker(item, stage.pillRect, selectedPlaceId, frame.relativeZoom, d, stagePainter, textLayout)
    }
}

private fun DrawScope.drawPoiMarker(
    item: PositionedPlace,
    selectedPlaceId: String?,
    activeFilters: Set<MapFilterChip>,
    d: Float,
    poiPainters: Map<POIKind, VectorPainter>,
) {
    val poiPlace = item.place as? MapPlace.PoiPlace ?: return
    val poi = poiPlace.poi
    // Selection takes precedence over an active filter. Radii are 17 when selected, 14 when active
    // and 12.5 otherwise, before scaling by d.
    val selected = item.id == selectedPlaceId
    val active = activeFilters.any { it.matches(item.place) }
    val markerSize = (if (selected) 34.0 else if (active) 28.0 else 25.0) * 0.5
    val r = (markerSize * d).toFloat()
    val center = Offset((item.screenPoint.x * d).toFloat(), (item.screenPoint.y * d).toFloat())
    val tone = poiAccentColor(poi.kind)
    val alpha = item.visibility.toFloat()

    // Only selected or filter-matched POIs get a halo, which extends 10·d (selected) or 6·d beyond
    // the marker.
    if (selected || active) {
        drawCircle(
            brush = Brush.radialGradient(
                listOf(
                    tone.copy(alpha = (if (selected) 0.55f else 0.34f) * alpha),
                    Color.Transparent,
                ),
                center = center,
                radius = (r + (if (selected) 10.0f else 6.0f) * d),
            ),
            radius = (r + (if (selected) 10.0f else 6.0f) * d),
            center = center,
        )
    }

    drawCircle(
        brush = Brush.linearGradient(
            listOf(
                MirageColors.plum.copy(alpha = alpha * 0.86f),
                MirageColors.violet.copy(alpha = alpha * 0.92f),
            ),
            start = Offset(center.x - r, center.y - r),
            end = Offset(center.x + r, center.y + r),
        ),
        radius = r,
        center = center,
    )
    // Subtle inner highlight.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(
                Color.White.copy(alpha = alpha * 0.24f),
                Color.Transparent,
            ),
            center = Offset(center.x - r * 0.25f, center.y - r * 0.35f),
            radius = r * 1.05f,
        ),
        radius = r,
        center = center,
    )
    // The second copy replaces the first alpha, so an unselected ring ends at visibility × 0.82 in
    // the kind's tone. A selected ring is solid white at full visibility.
    drawCircle(
        color = (if (selected) Color.White else tone.copy(alpha = 0.82f)).copy(alpha = alpha * (if (selected) 1.0f else 0.82f)),
        radius = r,
        center = center,
        style = Stroke(width = (if (selected) 2.0f else 1.15f) * d),
    )

    // Kinds with no painter get a marker without an icon. The 13·d icon is centred by shifting its
    // top-left corner half its size from the centre, and it is tinted white.
    poiPainters[poi.kind]?.let { painter ->
        val iconSize = 13.0f * d
        translate(left = center.x - iconSize * 0.5f, top = center.y - iconSize * 0.5f) {
            with(painter) {
                draw(
                    size = Size(iconSize, iconSize),
                    alpha = alpha,
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        }
    }
}
