/*
 * Draws the map as three stacked full-size layers in a Box: a base canvas for map art, zones and
 * outline, an optional walk-trace layer, and a top canvas for content that changes every frame.
 * Paints, rects, lists, path effects and projected screen paths are remembered in composition,
 * keyed on density, pack or projection, so the draw lambdas reuse them instead of allocating. The
 * top canvas reads the glass clock and heading state while drawing, resolves the frame layout from
 * frameResolver, marks it drawn, and then paints rings, constellations, lines, places and the user
 * indicator in that order. headingSession carries the last seen heading session from one frame to
 * the next.
 */
package com.prirator.mirage.ui.map

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.POIKind
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.data.MapTileStore
import com.prirator.mirage.ui.glass.GlassClockReader
import com.prirator.mirage.ui.glass.LocalGlassEnvironment

private const val OWN_TRACE_BANDS = 16
private const val OWN_TRACE_GLOW_STRIDE = 5
private const val OWN_TRACE_SPECULAR_START = 4
private const val OWN_TRACE_STILL_TIME = 0f
private const val OWN_TRACE_WAVE_FPS = 24f
/**
 * Equals 1 / OWN_TRACE_WAVE_FPS, that is 1/24 of a second.
 */
private const val OWN_TRACE_WAVE_INTERVAL_SEC = 0.041666668f
const val PEARL_SPACING_DP = 10.0
private const val ZONE_CORNER_DP_AT_DEFAULT_FIT = 18.0
private val OWN_TRACE_BLOOM_STEP_ALPHA = glowStepAlpha(0.072f)
private val OWN_TRACE_AURA_STEP_ALPHA = glowStepAlpha(0.095f)
private val OWN_TRACE_HALO_STEP_ALPHA = glowStepAlpha(0.105f)

@Composable
fun MapCanvasLayer(
    pack: Pack,
    projection: MapProjection,
    mapImage: TiledMapImage?,
    frameResolver: MapFrameResolver,
    stageTextLayouts: Map<String, TextLayoutResult>,
    userZoneId: String?,
    headingState: State<HeadingReading?>,
    selectedPlaceId: String?,
    activeFilters: Set<MapFilterChip>,
    modifier: Modifier = Modifier,
    /** Walk-trail fixes, one list per segment; projected once and drawn as a trace. */
    ownPath: List<List<Coordinate>> = emptyList(),
    tileStore: MapTileStore? = null,
    tileRevisionState: State<Int>? = null,
) {
    val glass = LocalGlassEnvironment.current
    GlassClockReader(glass)
    val density = LocalDensity.current.density

    val stagePainter = rememberVectorPainter(POIIcon.stageIcon)
    // Calling rememberVectorPainter in a loop is allowed here because enum entries have a fixed
    // count and order, so the remember calls happen in the same order on every recomposition.
    val poiPainters = POIKind.entries.associateWith { rememberVectorPainter(POIIcon.icon(it)) }
    // Remembered once with no key and shared by the base pass and the constellation pass, which
    // both draw with it as a stroke with round caps and joins.
    val nativePaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    }
    // Keyed on density, so cached blur filters are dropped and rebuilt when density changes; the
    // base pass, the trace layer and the constellations all share the same cache.
    val blurFilters = remember(density) { BlurFilterCache() }
    // Scratch objects reused every frame, allocated once here rather than in the draw path.
    val paint = remember { androidx.compose.ui.graphics.Paint() }
    val softGlowPaint = remember {
        Paint().apply {
            isFilterBitmap = true
            isAntiAlias = false
        }
    }
    val scratchRect = remember { RectF() }
    // Both lists are handed to drawMapBase as reusable buffers for label placement, so the draw
    // pass needs no fresh allocation.
    val labelOverflow = remember { ArrayList<POIPlace>() }
    val unitlabels = remember { ArrayList<POIPlace>() }
    // The dash is 7dp on and 5dp off in pixels; at density 2 that gives 14px dashes and 10px gaps.
    // It is used only for the zone-only rings.
    val dashedEffect = remember(density) { PathEffect.dashPathEffect(floatArrayOf(7f * density, 5f * density), 0f) }
    // The boundary mask is only built when the projection has map art to cut.
    val mask = remember(pack.boundary, pack.isApproximate, projection) {
        if (!projection.hasMapImage) null
        else buildBoundaryFeatherMask(pack.boundary, projection, pack.isApproximate)
    }
    // Walk-trail fixes, projected once per trail and projection so the draw path stays pure.
    val ownPathRendered = remember(ownPath, projection) {
        OwnScreenPath(
            lines = ownPath.map { line -> line.map { coordinate -> projection.point(coordinate) } },
        )
    }
    // An approximate pack with a usable boundary gets a dashed outline.
    val approximateOutline = pack.isApproximate && pack.boundary.size >= 3
    // Both outline strokes share this 8dp-on, 6dp-off dash, so the wide and narrow outlines dash
    // in step.
    val outlineDash = remember(density) { PathEffect.dashPathEffect(floatArrayOf(8f * density, 6f * density), 0f) }
    val approximateOutlineStroke = remember(density) {
        Stroke(
            width = density * 2f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
            pathEffect = outlineDash,
        )
    }
    val approximateOutlineWideStroke = remember(density) {
        Stroke(
            width = density * 4f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
            pathEffect = outlineDash,
        )
    }
    // Maps each zone id to its polygon in screen points. It is recomputed only when the zones or
    // the projection change, and both the base pass and the zone-only rings read it.
    val zonePaths = remember(pack.zones, projection) {
        ZoneScreenPaths(
            pack.zones.associate { zone -> zone.id to zone.polygon.map { coordinate -> projection.point(coordinate) } },
        )
    }
    // Heading session last seen by the draw pass, carried across frames.
    val headingSession = remember { longArrayOf(-1L) }

    Box(modifier.fillMaxSize()) {
        // The empty graphicsLayer gives the base pass a layer of its own, which keeps its drawing
        // apart from the canvases stacked above it.
        Canvas(Modifier.fillMaxSize().graphicsLayer { }) {
            drawMapBase(
                tileRevisionState,
                frameResolver,
                mapImage,
                projection,
                mask,
                paint,
                pack,
                tileStore,
                softGlowPaint,
                scratchRect,
                labelOverflow,
                unitlabels,
                userZoneId,
                zonePaths,
                nativePaint,
                blurFilters,
                approximateOutline,
                approximateOutlineWideStroke,
                approximateOutlineStroke,
            )
        }

        // The trace layer is composed only when there is a projected path. Its flag is true only
        // when the pack is approximate with a usable boundary and map art exists in both mapImage
        // and the projection.
        if (ownPathRendered.hasPath) {
            OwnPathTraceLayer(
                ownPathRendered,
                frameResolver,
                approximateOutline && mapImage != null && projection.hasMapImage,
                blurFilters,
            )
        }

        // glass.time and headingState are read inside the draw lambda, so when they change only
        // this canvas redraws and no recomposition runs.
        Canvas(Modifier.fillMaxSize()) {
            val elapsed = glass.time.value.toDouble()
            val heading = headingState.value
            // The session is updated before hadValid is asked, so the cone spread is judged
            // against the current frame's session.
            headingSession[0] = MapHeading.seenSession(heading, headingSession[0])
            val coneHalfSpread = MapHeading.coneHalfSpreadDeg(heading, MapHeading.hadValid(heading, headingSession[0]))
            // The layout is resolved first and then marked drawn, so frameResolver knows which
            // layout reached the screen.
            val layout = frameResolver.resolve()
            frameResolver.markDrawn(layout)
            // The canvas's own density, not the composition's.
            val canvasDensity = this.density
            val scale = layout.scale
            val offset = layout.offset
            // layout.rotation is in radians, while drawZoneOnlyRings takes degrees.
            val rotationDegrees = Math.toDegrees(layout.rotation).toFloat()
            val center = Offset(size.width / 2f, size.height / 2f)
            drawZoneOnlyRings(
                rotationDegrees,
                center,
                layout.zoneOnlyRings,
                zonePaths,
                layout.fitScale,
                scale,
                offset,
                canvasDensity,
                dashedEffect,
            )
            // The draw order sets the stacking: constellations over the rings, then lines, then
            // places, with the user indicator painted last on top.
            drawConstellations(layout.figures, pack, elapsed, canvasDensity, nativePaint, blurFilters)
            drawDirectLines(layout.directEdges, canvasDensity)
            drawLeaderLines(layout.placement.friendLeaderLines.values, canvasDensity)
            drawPlacedPlaces(
                layout,
                selectedPlaceId,
                activeFilters,
                canvasDensity,
                stagePainter,
                poiPainters,
                stageTextLayouts,
            )
            val userScreenPoint = layout.userScreenPoint
            // When the layout has no user screen point, no indicator is drawn.
            if (userScreenPoint != null) {
                // The heading angle is only shown while a cone spread is available.
                val angleDeg = heading?.let { it.angleDeg.takeIf { coneHalfSpread != null } }
                // When there is no cone spread, the angle is null and the spread falls back to
                // 0.0.
                drawUserIndicator(
                    userScreenPoint,
                    angleDeg,
                    coneHalfSpread ?: 0.0,
                    projection.northAngleRadians,
                    layout.rotation,
                    elapsed,
                    canvasDensity,
                )
            }
        }
    }
}
