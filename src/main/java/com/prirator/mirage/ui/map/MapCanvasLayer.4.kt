/*
 * Draws map overlay layers onto a Compose DrawScope: zone rings with optional polygons, a fixed
 * field of background dots, constellation figures built from edges, and dotted pearl lines between
 * two points. Every coordinate, radius and stroke width is multiplied by the opacity argument
 * before drawing, so the same input points scale with that value. For constellations, edges are
 * first grouped by an order-independent key across all figures. Each figure then gets a curved
 * control point for any edge it shares with others, so overlapping figures bend apart.
 * pointAlongEdge follows the same straight or quadratic geometry that the stroke paths use.
 */
package com.prirator.mirage.ui.map

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.ui.theme.MirageColors
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

private fun DrawScope.drawZoneOnlyRings(
    rotationDeg: Float,
    rotationPivotPx: Offset,
    rings: List<ZoneOnlyRing>,
    zonePaths: ZoneScreenPaths,
    fitScaleDp: Double,
    scale: Double,
    panDp: MapPoint,
    opacity: Float,
    dash: PathEffect
) {
    if (rings.isEmpty()) {
        return
    }
    // One ring per zone: keep the first live ring, letting a live ring replace a stale one.
    val zonesById = LinkedHashMap<String, ZoneOnlyRing>()
    for (ring in rings) {
        val existing = zonesById[ring.zone.id]
        // Skips the new ring if the kept ring is live, or if both are stale, so among stale-only
        // rings the first one wins. A replacement keeps the zone's original insertion position in
        // the LinkedHashMap, so draw order follows each zone's first appearance.
        if (existing != null && (!existing.isStale || ring.isStale)) continue
        zonesById[ring.zone.id] = ring
    }
    zonesById.values.forEach { ring ->
        val zoneVisualOpacity = if (ring.isStale) 0.46f else 1f
        val color = if (ring.isStale) MirageColors.pearl else ring.tint
        val center = Offset(
            (ring.screenCenter.x * opacity).toFloat(),
            (ring.screenCenter.y * opacity).toFloat()
        )
        val radius = (ring.screenRadiusDp * opacity).toFloat()
        // Only the polygon is drawn inside the rotate transform; the gradient halo and outline
        // circle below use the center as computed, without rotation.
        val polygon = zonePaths.screenPath(ring.zone.id, fitScaleDp, scale, panDp, opacity)
        if (polygon != null) {
            withTransform({ rotate(rotationDeg, rotationPivotPx) }) {
                drawPath(
                    path = polygon,
                    color = color.copy(alpha = 0.14f * zoneVisualOpacity)
                )
                drawPath(
                    path = polygon,
                    color = color.copy(alpha = 0.42f * zoneVisualOpacity),
                    style = Stroke(
                        width = 1.4f * opacity,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = dash
                    )
                )
            }
        }
        // The halo reaches 18% past the ring radius, so a 50 px ring gets a 59 px gradient that
        // fades to transparent at its edge.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    color.copy(alpha = 0.20f * zoneVisualOpacity),
                    color.copy(alpha = 0.08f * zoneVisualOpacity),
                    Color.Transparent
                ),
                center = center,
                radius = radius * 1.18f
            ),
            radius = radius * 1.18f,
            center = center
        )
        drawCircle(
            color = color.copy(alpha = 0.62f * zoneVisualOpacity),
            radius = radius,
            center = center,
            style = Stroke(
                width = 1.8f * opacity,
                cap = StrokeCap.Round,
                pathEffect = dash
            )
        )
    }
}

private fun DrawScope.drawStarDust(opacity: Float) {
    // LCG for determinism across recompositions
    var seed = 104375405908532L
    // The seed is reset on every call and Long multiplication wraps on overflow, so the same 42
    // positions come out on every draw.
    fun next(): Double {
        seed = (seed * 6364136223846793005L + 1442695040888963407L)
        // [0, 1]
        val value = (seed ushr 33) and 0xFFFFL
        return value.toDouble() / 65535.0
    }
    repeat(42) { i ->
        val x = (next() * size.width).toFloat()
        val y = (next() * size.height).toFloat()
        // Every fifth dot (i = 0, 5, …, 40, nine in all) is larger and brighter than the rest.
        val radius = (if (i % 5 == 0) 1.4f else 0.85f) * opacity
        val alpha = if (i % 5 == 0) 0.24f else 0.12f
        drawCircle(
            color = MirageColors.pearl.copy(alpha = alpha),
            radius = radius,
            center = Offset(x, y)
        )
    }
}

private fun DrawScope.drawConstellations(
    figures: List<ConstellationFigure>,
    pack: Pack,
    time: Double,
    opacity: Float,
    blurPaint: Paint,
    blurFilters: BlurFilterCache
) {
    // Sorting by tintIndex fixes both the draw order, so later tints paint over earlier ones, and
    // the order of figure ids in each shared-edge group, which sets each figure's lane.
    val sorted = figures.sortedBy { it.tintIndex }
    val edgeGroupsByCanonicalKey = HashMap<String, MutableList<String>>()
    sorted.forEach { figure ->
        figure.edges.forEach { edge ->
            val key = canonicalEdgeKey(edge.fromId, edge.toId)
            // A figure id is added once per matching edge, so the list size counts how many figure
            // edges map onto that star pair.
            edgeGroupsByCanonicalKey.getOrPut(key) { mutableListOf() }.add(figure.id)
        }
    }

    sorted.forEach { figure ->
        if (figure.edges.isEmpty()) return@forEach
        val tint = ConstellationColors.tint(figure.tintIndex, pack.theme)
        val strokePath = Path()
        val staleStrokePath = Path()
        val shimmerEdges = ArrayList<Pair<ConstellationEdge, MapPoint?>>(figure.edges.size)

        figure.edges.forEach { edge ->
            val sharedGroups = edgeGroupsByCanonicalKey[canonicalEdgeKey(edge.fromId, edge.toId)]
                ?: listOf(figure.id)
            val control = sharedEdgeControlPoint(edge = edge, groupId = figure.id, sharedGroupIds = sharedGroups)
            // Stale edges go into their own path and get one plain stroke; only live edges receive
            // the glow passes, white core and shimmer.
            val strokeTarget = if (edge.isStale) staleStrokePath else strokePath
            if (!edge.isStale) {
                shimmerEdges.add(edge to control)
            }
            // Each edge starts a new subpath with moveTo, so edges are never joined into one
            // continuous line.
            strokeTarget.moveTo((edge.from.x * opacity).toFloat(), (edge.from.y * opacity).toFloat())
            if (control != null) {
                strokeTarget.quadraticTo(
                    (control.x * opacity).toFloat(),
                    (control.y * opacity).toFloat(),
                    (edge.to.x * opacity).toFloat(),
                    (edge.to.y * opacity).toFloat()
                )
            } else {
                strokeTarget.lineTo((edge.to.x * opacity).toFloat(), (edge.to.y * opacity).toFloat())
            }
        }

        if (!staleStrokePath.isEmpty) {
            drawPath(
                path = staleStrokePath,
                color = tint.copy(alpha = 0.681688f),
                style = Stroke(
                    width = 2.1f * opacity,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }

        if (!strokePath.isEmpty) {
            // Two blurred glow passes, then the crisp stroke and a thin white core.
            drawBlurredStroke(
                strokePath,
                tint.copy(alpha = 0.564f),
                11f * opacity,
                8.5f * opacity,
                blurPaint,
                blurFilters
            )
            drawBlurredStroke(
                strokePath,
                tint.copy(alpha = 0.8084f),
                4.2f * opacity,
                2.8f * opacity,
                blurPaint,
                blurFilters
            )
            drawPath(
                path = strokePath,
                color = tint.copy(alpha = 0.9212f),
                style = Stroke(
                    width = 2.1f * opacity,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
            drawPath(
                path = strokePath,
                color = Color.White.copy(alpha = 0.4888f),
                style = Stroke(
                    width = 0.7f * opacity,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }

        shimmerEdges.forEach { (edge, control) ->
            drawShimmer(edge, control, tint, time, 0.94f, 1f, opacity)
        }

        // Collects one point per star id, taking the first one seen and skipping any endpoint
        // flagged stale, even when the edge itself is live.
        val glowEndpoints = mutableMapOf<String, MapPoint>()
        figure.edges.forEach { edge ->
            val from = edge.fromId to edge.from
            val to = edge.toId to edge.to
            listOfNotNull(
                if (edge.fromIsStale) null else from,
                if (edge.toIsStale) null else to
            ).forEach { (id, point) ->
                if (id !in glowEndpoints) glowEndpoints[id] = point
            }
        }
        // Soft glow once per live star endpoint.
        val radius = 27f * opacity
        glowEndpoints.values.forEach { endpoint ->
            val center = Offset((endpoint.x * opacity).toFloat(), (opacity * endpoint.y).toFloat())
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        tint.copy(alpha = 0.3008f),
                        tint.copy(alpha = 0.0752f),
                        Color.Transparent
                    ),
                    center = center,
                    radius = radius
                ),
                radius = radius,
                center = center
            )
        }
    }
}

/**
 * Returns evenly spaced points strictly between the two ends, in unscaled map coordinates,
 * excluding both endpoints. Length 35 with spacing 10 gives t = 10/35, 20/35 and 30/35. Length 30
 * gives only two dots, because 30 < 30 fails. A zero-length edge gives none, so the division by
 * length never runs.
 */
fun pearlDots(from: MapPoint, to: MapPoint, spacing: Double = 10.0): List<MapPoint> {
    val dx = to.x - from.x
    val dy = to.y - from.y
    val length = hypot(dx, dy)
    val dots = mutableListOf<MapPoint>()
    var i = 1
    while (i * spacing < length) {
        val t = i * spacing / length
        dots.add(
            MapPoint(
                x = from.x + dx * t,
                y = from.y + t * dy
            )
        )
        i++
    }
    return dots
}

private fun DrawScope.drawDirectLines(edges: List<ConstellationEdge>, opacity: Float) {
    if (edges.isEmpty()) return
    val pearl = MirageColors.pearl
    val glowRadius = 4f * opacity
    val radius = 2f * opacity
    for (edge in edges) {
        for (dot in pearlDots(edge.from, edge.to)) {
            val center = Offset((dot.x * opacity).toFloat(), (dot.y * opacity).toFloat())
            // Stale dots are a single solid circle at 0.74 alpha. Live dots get a 4 px radial glow
            // first, then an opaque 2 px dot on top.
            if (edge.isStale) {
                drawCircle(
                    color = pearl.copy(alpha = 0.74f),
                    radius = radius,
                    center = center
                )
                continue
            }
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        pearl.copy(alpha = 0.50f),
                        pearl.copy(alpha = 0f)
                    ),
                    center = center,
                    radius = glowRadius
                ),
                radius = glowRadius,
                center = center
            )
            drawCircle(color = pearl, radius = radius, center = center)
        }
    }
}

/**
 * Orders the two ids by string comparison so that A→B and B→A produce the same key.
 */
private fun canonicalEdgeKey(a: String, b: String): String {
    return if (a < b) {
        "$a|$b"
    } else {
        "$b|$a"
    }
}

// Fans out an edge shared by several figures so their strokes bend apart instead of overlapping.
private fun sharedEdgeControlPoint(
    edge: ConstellationEdge,
    groupId: String,
    sharedGroupIds: List<String>
): MapPoint? {
    // An edge used by only one figure needs no bend.
    if (sharedGroupIds.size < 2) return null
    val edgeIndex = sharedGroupIds.indexOf(groupId)
    if (edgeIndex < 0) return null
    // Orienting from the lower id to the higher one gives every figure the same perpendicular,
    // whichever direction it stores the edge in. Without this, lanes with opposite signs could
    // land on the same side.
    val a = if (edge.fromId < edge.toId) edge.from else edge.to
    val b = if (edge.fromId < edge.toId) edge.to else edge.from
    val dx = b.x - a.x
    val dy = b.y - a.y
    val length = kotlin.math.hypot(dx, dy)
    // Very short edges stay straight, which also keeps the division by length away from near-zero
    // values.
    if (length <= 1.0) return null
    // Centers the lanes around zero. Three figures get -1, 0 and 1, so the middle one stays
    // straight; two figures get -0.5 and 0.5.
    val centeredIndex = edgeIndex.toDouble() - (sharedGroupIds.size - 1).toDouble() * 0.5
    // The spacing is 8% of the length, clamped to between 10 and 16. A 150-long edge gets 12, so
    // two figures bend by ±6 at the midpoint.
    val laneOffset = min(16.0, max(10.0, length * 0.08))
    val amount = centeredIndex * laneOffset
    val perpX = -dy / length
    val perpY = dx / length
    // The midpoint uses from and to directly; it is the same in either direction, so only the
    // perpendicular needed reordering.
    val midX = (edge.from.x + edge.to.x) * 0.5
    val midY = (edge.from.y + edge.to.y) * 0.5
    return MapPoint(
        x = midX + perpX * amount,
        y = midY + perpY * amount
    )
}

/**
 * Mirrors the geometry drawn by lineTo and quadraticTo, so a given t lands on the visible stroke.
 */
private fun pointAlongEdge(edge: ConstellationEdge, control: MapPoint?, t: Double): MapPoint {
    if (control == null) {
        return MapPoint(
            x = edge.from.x + (edge.to.x - edge.from.x) * t,
            y = edge.from.y + (edge.to.y - edge.from.y) * t
        )
    }
    // These are the quadratic Bézier weights. At t = 0.5 they are 0.25, 0.5 and 0.25, which puts
    // the point halfway between the chord midpoint and the control point.
    val inv = 1.0 - t
    val a = inv * inv
    val b = 2.0 * inv * t
    val c = t * t
    return MapPoint(
        x = a * edge.from.x + b * control.x + c * edge.to.x,
        y = a * edge.from.y + b * control.y + c * edge.to.y
    )
}
