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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import android.graphics.RuntimeShader
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.prirator.mirage.ui.glass.MirageShaders
import com.prirator.mirage.ui.theme.MirageColors
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.hypot
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.VectorPainter
import kotlin.math.sqrt
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.text.drawText
import kotlin.math.PI
import kotlin.math.sin
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.prirator.mirage.core.logic.OverviewQuad
import com.prirator.mirage.core.logic.RemoteMapTiles
import com.prirator.mirage.core.logic.RemoteTileKey
import com.prirator.mirage.core.model.MapTilesInfo
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.core.model.ZoneKind

/** A decoded remote tile, as drawMapBase's reusable lookup buffers hold it. */
typealias MapTileRef = Pair<RemoteTileKey, Bitmap>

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
/**
 * Alpha for every bloom bucket after the first; bucket 0 uses its own fixed fraction.
 */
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
    // Both lists are handed to drawMapBase as reusable buffers for tile lookup, so the draw
    // pass needs no fresh allocation.
    val labelOverflow = remember { ArrayList<MapTileRef>() }
    val unitlabels = remember { ArrayList<MapTileRef>() }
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
            segments = ownPath.map { line -> line.map { coordinate -> projection.point(coordinate) } },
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

/*
 * Draws the map canvas and builds the feathered mask that confines map art to a pack's boundary.
 * drawMapBase resolves the current layout and rotates the canvas by it. It then either draws
 * tiled art, followed by an optional active-zone glow and boundary outline, or falls back to
 * drawDataMap. buildBoundaryFeatherMask rasterizes the boundary into a small bitmap and softens
 * its edges. It pairs that bitmap with a summed-area table of the pixels that are not fully
 * opaque. glowStepAlpha maps a 0..1 fraction to an alpha byte along an ease-out curve.
 */
private fun DrawScope.drawMapBase(
    state: State<Int>?,
    resolver: MapFrameResolver,
    tiledImage: TiledMapImage?,
    projection: MapProjection,
    boundaryMask: BoundaryMask?,
    composePaint: androidx.compose.ui.graphics.Paint,
    pack: Pack,
    tileStore: MapTileStore?,
    androidPaint: Paint,
    bounds: RectF,
    visibleTiles: MutableList<MapTileRef>,
    pendingTiles: MutableList<MapTileRef>,
    zoneId: String?,
    zonePaths: ZoneScreenPaths,
    glowPaint: Paint,
    blurFilters: BlurFilterCache,
    drawBoundary: Boolean,
    outerStroke: Stroke,
    innerStroke: Stroke,
) {
    // Read the state so the canvas redraws when it changes.
    state?.value
    // The layout is resolved on every draw, so scale, offset, fitScale and rotation always match
    // the current frame, and all drawing below uses these values.
    val layout = resolver.resolve()
    val density = this.density
    val scale = layout.scale
    val offset = layout.offset
    val fitScale = layout.fitScale
    // layout.rotation is in radians while rotate expects degrees. With no pivot given, rotate
    // turns around the center of the draw area, and everything below is drawn inside that
    // rotation.
    val rotation = Math.toDegrees(layout.rotation).toFloat()
    rotate(degrees = rotation) {
        // Tiled art is drawn only when an image exists and the projection reports one; otherwise
        // drawDataMap draws everything.
        if (tiledImage != null && projection.hasMapImage) {
            drawTiledMapImage(
                this,
                tiledImage,
                projection,
                boundaryMask,
                scale,
                offset,
                layout.visibleMapRect,
                layout.visibleMapQuad,
                density,
                composePaint,
                pack.map?.tiles,
                tileStore,
                androidPaint,
                bounds,
                visibleTiles,
                pendingTiles,
            )
            if (zoneId != null) {
                val zone = pack.zones.firstOrNull { it.id == zoneId }
                val path = zonePaths.screenPath(zoneId, fitScale, scale, offset, density)
                // The glow is skipped when the id matches no zone in the pack or zonePaths yields
                // no screen path for it.
                if (zone != null && path != null) {
                    drawActiveZoneGlow(
                        scope = this,
                        zone = zone,
                        path = path,
                        projection = projection,
                        scale = scale,
                        offset = offset,
                        density = density,
                        blurPaint = glowPaint,
                        blurFilters = blurFilters,
                    )
                }
            }
            if (drawBoundary) {
                val outlinePath = Path()
                // Each boundary coordinate is projected to screen pixels. The first one starts the
                // path, the rest connect to it, and close joins the last point back to the first.
                // An empty boundary gives an empty path.
                pack.boundary.forEachIndexed { index, coordinate ->
                    val screenPoint = screenPx(projection, coordinate, scale, offset, density)
                    val x = screenPoint.x
                    val y = screenPoint.y
                    if (index == 0) {
                        outlinePath.moveTo(x, y)
                    } else {
                        outlinePath.lineTo(x, y)
                    }
                }
                outlinePath.close()
                // The dark outer stroke is drawn first so the white inner stroke is painted over
                // it along the same path.
                drawPath(
                    path = outlinePath,
                    color = Color.Black.copy(alpha = 0.25f),
                    style = outerStroke,
                )
                drawPath(
                    path = outlinePath,
                    color = Color.White.copy(alpha = 0.9f),
                    style = innerStroke,
                )
            }
        } else {
            drawDataMap(
                this,
                pack,
                projection,
                zonePaths,
                fitScale,
                zoneId,
                scale,
                offset,
                layout.relativeZoom,
                density,
                glowPaint,
                blurFilters,
            )
        }
    }
}

private fun buildBoundaryFeatherMask(
    boundary: List<Coordinate>,
    projection: MapProjection,
    wholeArt: Boolean,
): BoundaryMask {
    val canvasWidth = projection.canvasSize.width.toDouble()
    val canvasHeight = projection.canvasSize.height.toDouble()
    val maxDimension = 512.0
    // raster fits the larger side to 512 pixels and keeps the aspect ratio; a 2048×1024 canvas
    // gives min(0.25, 0.5) = 0.25 and a 512×256 mask. Each side is at least 64, so scaleX and
    // scaleY can differ slightly after rounding or that floor.
    val raster = min(maxDimension / canvasWidth, maxDimension / canvasHeight)
    val width = (canvasWidth * raster).roundToInt().coerceAtLeast(64)
    val height = (canvasHeight * raster).roundToInt().coerceAtLeast(64)
    val scaleX = width.toDouble() / canvasWidth
    val scaleY = height.toDouble() / canvasHeight

    val bitmap = android.graphics.Bitmap.createBitmap(
        width,
        height,
        android.graphics.Bitmap.Config.ARGB_8888,
    )
    val canvas = android.graphics.Canvas(bitmap)
    if (wholeArt) {
        // The whole art is opaque; only the edge gradients below fade it.
        canvas.drawColor(android.graphics.Color.BLACK)
    } else {
        // Boundary points are projected into canvas space and then scaled into mask pixels. The
        // boundary must be non-empty here, because minOf and maxOf throw on an empty list.
        val points = boundary.map { coordinate ->
            val point = projection.point(coordinate)
            androidx.compose.ui.geometry.Offset(
                (point.x * scaleX).toFloat(),
                (point.y * scaleY).toFloat(),
            )
        }
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        // For a boundary spanning 400×200 mask pixels, shortest is 200, which gives a corner
        // radius of 8 and a blur radius of 15. Small boundaries fall back to 6 for both.
        val shortest = min(maxX - minX, maxY - minY)
        // Corner rounding and edge blur scale with the boundary's shorter side.
        val cornerRadius = max(6f, shortest * 0.040f)
        val blurRadius = max(6f, shortest * 0.075f)
        val path = roundedPolygonPath(points, cornerRadius)
            .asAndroidPath()
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.BLACK
            style = android.graphics.Paint.Style.FILL
            maskFilter = android.graphics.BlurMaskFilter(
                blurRadius,
                android.graphics.BlurMaskFilter.Blur.NORMAL,
            )
        }
        // The blurred fill leaves the bitmap opaque well inside the boundary and fading past its
        // rounded edge; everything else stays transparent.
        canvas.drawPath(path, paint)
    }

    val alpha = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        // DST_IN keeps what is already in the bitmap and multiplies its alpha by the paint's
        // alpha, so each rectangle drawn below can only fade pixels, never add them.
        xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN)
    }
    // Apply the gradient on both axes so all four edges are feathered.
    val horizontalAlpha = if (wholeArt) {
        intArrayOf(
            android.graphics.Color.TRANSPARENT,
            android.graphics.Color.BLACK,
            android.graphics.Color.BLACK,
            android.graphics.Color.TRANSPARENT,
        )
    } else {
        intArrayOf(
            android.graphics.Color.TRANSPARENT,
            0x3800_0000,
            0xB800_0000.toInt(),
            android.graphics.Color.BLACK,
            android.graphics.Color.BLACK,
            0xB800_0000.toInt(),
            0x3800_0000,
            android.graphics.Color.TRANSPARENT,
        )
    }
    // The stops pair one-to-one with the colors above and fade a band along each side. In the
    // whole-art variant that band covers 5.5% of each side.
    val stops = if (wholeArt) {
        floatArrayOf(0f, 0.055f, 0.945f, 1f)
    } else {
        floatArrayOf(
            0f,
            0.021f,
            0.042f,
            0.060f,
            0.940f,
            0.958f,
            0.979f,
            1f,
        )
    }
    alpha.shader = android.graphics.LinearGradient(
        0f,
        0f,
        width.toFloat(),
        0f,
        horizontalAlpha,
        stops,
        android.graphics.Shader.TileMode.CLAMP,
    )
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), alpha)
    // The same colors and stops are reused along the y axis. The two passes multiply, so corners
    // fade more than the middles of the edges.
    alpha.shader = android.graphics.LinearGradient(
        0f,
        0f,
        0f,
        height.toFloat(),
        horizontalAlpha,
        stops,
        android.graphics.Shader.TileMode.CLAMP,
    )
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), alpha)

    val pixels = IntArray(width * height)
    // getPixels fills the array row by row with stride width, so index y * width + x addresses
    // pixel (x, y), matching the indexing below.
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    // Pixels that are not fully opaque count as outside the boundary.
    val outside = IntArray(pixels.size) { index ->
        if ((pixels[index] ushr 24) < 255) 1 else 0
    }
    // Summed-area table of outside pixels, one row and column larger than the bitmap.
    val prefix = IntArray((width + 1) * (height + 1))
    // Row 0 and column 0 of prefix stay zero. Each cell is the cell directly above plus the
    // running sum of its own row, so the count of outside pixels in any rectangle takes four
    // lookups and needs no bounds checks.
    for (y in 0 until height) {
        var rowSum = 0
        for (x in 0 until width) {
            rowSum += outside[y * width + x]
            prefix[(y + 1) * (width + 1) + x + 1] =
                prefix[y * (width + 1) + x + 1] + rowSum
        }
    }
    // The returned mask keeps the scales used for rasterizing, which convert canvas coordinates
    // into mask pixels.
    return BoundaryMask(
        bitmap.asImageBitmap(),
        prefix,
        width,
        height,
        scaleX,
        scaleY,
    )
}

// Alpha byte for a glow step: easeOutQuint of fineAlpha scaled to 0..255.
private fun glowStepAlpha(fineAlpha: Float): Int =
    ((1f - (1f - fineAlpha).pow(5)) * 255f).roundToInt()

/*
 * Draws the robot's own path trace as three stacked full-screen Canvas passes: static glow pools,
 * moving crests and a bright core line. Each pass resolves the map layout, projects the path into
 * screen polylines and rotates the canvas by the layout rotation about its centre before drawing.
 * The glow and crest passes tint strokes with two separate runtime shaders, which are fed density,
 * time, origin and flow direction. A clock runs only while the lifecycle is resumed, and only the
 * crest pass reads it. All passes share one blur filter cache, keyed by radius.
 */
/**
 * Number of path buckets; t = bucket / 15 maps buckets 0..15 onto 0..1, so screenPaths must yield
 * at least 16 polylines.
 */
private const val OWN_TRACE_SEGMENTS = 16
/**
 * Crest length in dp; it is multiplied by density before crestPath gets it.
 */
private const val OWN_TRACE_CREST_POLYLINE = 32

/**
 * The robot's own path trace, drawn in three layers: static glow pools (bloom, aura, halo)
 * with an optional dark underlay, the animated crests, and a bright core line with a spine.
 */
@Composable
private fun OwnPathTraceLayer(
    path: OwnScreenPath,
    resolver: MapFrameResolver,
    withDarkUnder: Boolean,
    cache: BlurFilterCache
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val density = LocalDensity.current.density
    // Read only inside the crest Canvas draw block, so ticks invalidate that drawing and not the
    // two static passes.
    val timeSeconds = remember { mutableFloatStateOf(0f) }
    // Keyed on the owner; repeatOnLifecycle cancels the loop when leaving RESUMED and starts it
    // again on return.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            runOwnPathTrace(timeSeconds)
        }
    }
    // Shader for the static glow pools; its uTime stays 0.
    val staticShader = remember { RuntimeShader(MirageShaders.TRACE_WAVE) }
    // The paint is mutated on every draw, so each pass sets alpha, stroke width and mask filter
    // before every drawPath to avoid leaking values from the previous stroke.
    val staticPaint = remember(staticShader) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            shader = staticShader
        }
    }
    // Shader for the animated crests, driven by the trace clock.
    val crestShader = remember { RuntimeShader(MirageShaders.TRACE_WAVE) }
    val crestPaint = remember(crestShader) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            shader = crestShader
        }
    }
    // Plain paint for the bright core line and spine.
    val linePaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    }
    // A 10 dp stroke for the dark underlay, rebuilt only when density changes.
    val lightHalo = remember(density) { Stroke(width = 10f * density, cap = StrokeCap.Round, join = StrokeJoin.Round) }

    // The static glow: three pools — bloom (wide, faint), aura and halo (tighter) — each drawn
    // as graded strokes over every fifth path bucket, optionally over a dark underlay.
    Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        // Resolved inside the draw block, so each frame uses the layout at draw time.
        val layout = resolver.resolve()
        val d = this.density
        // The layout rotation is in radians, while the DrawScope rotate takes degrees.
        val rotationDegrees = Math.toDegrees(layout.rotation.toDouble()).toFloat()
        val center = Offset(size.width / 2f, size.height / 2f)
        val polylines = path.screenPaths(layout.scale, layout.offset, d)
        staticShader.setFloatUniform("uDensity", d)
        staticShader.setFloatUniform("uTime", 0f)
        staticShader.setFloatUniform("uOrigin", path.originX, path.originY)
        staticShader.setFloatUniform("uFlowDir", path.flowX, path.flowY)
        rotate(rotationDegrees, center) {
            val native = drawContext.canvas.nativeCanvas
            // The underlay covers polylines[0] only.
            if (withDarkUnder) {
                drawPath(
                    path = polylines[0],
                    color = Color.Black.copy(alpha = 0.28f),
                    style = lightHalo
                )
            }
            // Bloom pool — wide and faint.
            for (bucket in 0 until OWN_TRACE_SEGMENTS step 5) {
                val t = bucket / (OWN_TRACE_SEGMENTS - 1f)
                // Bucket 0 draws heavier: 255 × 0.42 = 107.1 rounds to 107.
                staticPaint.alpha = if (bucket == 0) (255f * 0.42f).roundToInt() else OWN_TRACE_BLOOM_STEP_ALPHA
                staticPaint.strokeWidth = (13.5f + 6.5f * t) * d
                staticPaint.maskFilter = cache.get((10.5f + 3.5f * t) * d)
                native.drawPath(polylines[bucket].asAndroidPath(), staticPaint)
            }
            // Aura pool.
            for (bucket in 0 until OWN_TRACE_SEGMENTS step 5) {
                val t = bucket / (OWN_TRACE_SEGMENTS - 1f)
                // Same four buckets, but narrower (6.8d to 10.2d) and with a tighter blur (4d to
                // 5.4d).
                staticPaint.alpha = if (bucket == 0) (255f * 0.52f).roundToInt() else OWN_TRACE_AURA_STEP_ALPHA
                staticPaint.strokeWidth = (6.8f + 3.4f * t) * d
                staticPaint.maskFilter = cache.get((4f + 1.4f * t) * d)
                native.drawPath(polylines[bucket].asAndroidPath(), staticPaint)
            }
            // Halo pool — the tightest of the three.
            for (bucket in 0 until OWN_TRACE_SEGMENTS step 5) {
                val t = bucket / (OWN_TRACE_SEGMENTS - 1f)
                // Widest halo stroke is 6d at bucket 15, with a blur of 2.4d.
                staticPaint.alpha = if (bucket == 0) (255f * 0.56f).roundToInt() else OWN_TRACE_HALO_STEP_ALPHA
                staticPaint.strokeWidth = (4f + 2f * t) * d
                staticPaint.maskFilter = cache.get((1.8f + 0.6f * t) * d)
                native.drawPath(polylines[bucket].asAndroidPath(), staticPaint)
            }
        }
    }

    // The animated crests, in their own layer; only this pass reads the clock.
    Canvas(Modifier.fillMaxSize().graphicsLayer { }) {
        // This read is what ties the crest pass to the clock.
        val t = timeSeconds.floatValue
        val layout = resolver.resolve()
        val d = this.density
        val rotationDegrees = Math.toDegrees(layout.rotation.toDouble()).toFloat()
        val center = Offset(size.width / 2f, size.height / 2f)
        path.screenPaths(layout.scale, layout.offset, d)
        crestShader.setFloatUniform("uDensity", d)
        crestShader.setFloatUniform("uTime", t)
        crestShader.setFloatUniform("uOrigin", path.originX, path.originY)
        crestShader.setFloatUniform("uFlowDir", path.flowX, path.flowY)
        rotate(rotationDegrees, center) {
            val native = drawContext.canvas.nativeCanvas
            // Two crests; traceCrestCentre turns the time and lap index into the age passed to
            // crestPath.
            for (laps in 0 until 2) {
                val age = traceCrestCentre(t, laps)
                val crestPolyline = path.crestPath(age, OWN_TRACE_CREST_POLYLINE * d)
                // crestPath can return null, so that crest is skipped for this frame.
                if (crestPolyline == null) continue
                // Alpha scales with age: age 0 gives 0.8 × 0.58 × 255 = 118.3, rounded to 118; age
                // 1 gives 204. The clamp keeps it in 0..255 if age strays outside 0..1.
                val alpha = (0.8f * (0.58f + 0.42f * age) * 255f).roundToInt().coerceIn(0, 255)
                crestPaint.alpha = alpha
                crestPaint.strokeWidth = (5.5f + 2.7f * age) * d
                // The crest blur is a fixed 3 dp, whatever the age.
                crestPaint.maskFilter = cache.get(3f * d)
                native.drawPath(crestPolyline, crestPaint)
            }
        }
    }

    // The bright core: graded pearl-to-white strokes over every path bucket.
    Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        val layout = resolver.resolve()
        val d = this.density
        val rotationDegrees = Math.toDegrees(layout.rotation.toDouble()).toFloat()
        val center = Offset(size.width / 2f, size.height / 2f)
        val polylines = path.screenPaths(layout.scale, layout.offset, d)
        rotate(rotationDegrees, center) {
            val native = drawContext.canvas.nativeCanvas
            // Every bucket draws here, not every fifth; the colour runs from 30 % white at bucket
            // 0 to pure white at bucket 15.
            for (bucket in 0 until OWN_TRACE_SEGMENTS) {
                val t = bucket / (OWN_TRACE_SEGMENTS - 1f)
                linePaint.color = lerp(MirageColors.pearl, Color.White, 0.3f + 0.7f * t)
                    .copy(alpha = if (bucket == 0) 0.56f else 0.14f).toArgb()
                // Width runs from 2.6d at bucket 0 to 3.9d at bucket 15.
                linePaint.strokeWidth = (2.6f + 1.3f * t) * d
                linePaint.maskFilter = cache.get((0.9f + 0.3f * t) * d)
                native.drawPath(polylines[bucket].asAndroidPath(), linePaint)
            }
            // The spine: a faint white hairline over the buckets from 4 on.
            linePaint.maskFilter = cache.get(0.45f * d)
            linePaint.color = Color.White.copy(alpha = 0.1f).toArgb()
            for (bucket in 4 until OWN_TRACE_SEGMENTS) {
                // Re-based so bucket 4 gives t = 0 and bucket 15 gives t = 1, making widths 1.2d
                // to 1.9d.
                val t = (bucket - 4) / 11f
                linePaint.strokeWidth = (1.2f + 0.7f * t) * d
                native.drawPath(polylines[bucket].asAndroidPath(), linePaint)
            }
        }
    }
}

/*
 * Draws map overlay layers onto a Compose DrawScope: zone rings with optional polygons, a fixed
 * field of background dots, constellation figures built from edges, and dotted pearl lines between
 * two points. Every coordinate, radius and stroke width is multiplied by the opacity argument
 * before drawing, so the same input points scale with that value. For constellations, edges are
 * first grouped by an order-independent key across all figures. Each figure then gets a curved
 * control point for any edge it shares with others, so overlapping figures bend apart.
 * pointAlongEdge follows the same straight or quadratic geometry that the stroke paths use.
 */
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

/*
 * Draws map overlays onto a Compose DrawScope: a moving shimmer along constellation edges, leader
 * lines, and POI and stage markers. Every map coordinate is multiplied by d before it becomes a
 * pixel offset. drawPlacedPlaces draws all POIs first and then the stages, so stages cover POIs.
 * Each POI marker is built as a stack of glow, gradient fill, highlight, outline and icon, all
 * faded by the item's visibility.
 */
/**
 * Draws one short bright streak on an edge, with its position taken from the edge's own phase plus
 * elapsed time t, so different edges streak out of step.
 */
private fun DrawScope.drawShimmer(
    edge: ConstellationEdge,
    control: MapPoint?,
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

/*
 * Renders the map's canvas elements inside a Compose DrawScope, converting dp-based positions to
 * pixels by multiplying with the density factor d. The stage marker is drawn back to front: aura,
 * name pill and label, core, highlight, rim, then glyph, so each later call paints over the
 * earlier ones. The user indicator combines a heading wedge with a glow whose size follows
 * elapsed, so calling it with an advancing elapsed animates it. The blurred stroke draws through
 * the native Android canvas using a caller-owned Paint and cached blur filters. Screen projection,
 * the rounded polygon path and the accent lookup feed these draw calls.
 */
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

internal fun roundedPolygonPath(points: List<Offset>, radius: Float): Path {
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

/*
 * Paints the map layers into a Compose DrawScope, using one screen mapping throughout: a map
 * coordinate times scale, minus offset, then times density gives a pixel. drawTiledMapImage
 * stretches an overview image and then its local tiles and any remote tiles over the visible area.
 * When the boundary mask is not opaque over that area, it draws everything in an offscreen layer
 * and clips it by the mask. drawDataMap paints a vector map instead: star dust, the rounded
 * boundary polygon with fill and glow, then each zone, and it calls drawActiveZoneGlow for the
 * user's zone. Callers supply the paints, the rectangle and the scratch lists, and these are
 * reused on every draw.
 */
/**
 * Draws the overview, the local tiles over it, then the remote tiles, optionally clipped by the
 * boundary mask. Returns without drawing anything when the visible region misses the image.
 */
private fun drawTiledMapImage(
    scope: DrawScope,
    mapImage: TiledMapImage,
    projection: MapProjection,
    boundaryMask: BoundaryMask?,
    scale: Double,
    offset: MapPoint,
    visibleMap: MapRect,
    visibleMapQuad: OverviewQuad,
    density: Float,
    layerPaint: androidx.compose.ui.graphics.Paint,
    remoteTiles: MapTilesInfo?,
    tileStore: MapTileStore?,
    tileBitmapPaint: android.graphics.Paint,
    tileDstRect: RectF,
    coarserTilesScratch: MutableList<Pair<RemoteTileKey, Bitmap>>,
    currentTilesScratch: MutableList<Pair<RemoteTileKey, Bitmap>>
) {
    // dx and dy are the pixel position of the image's top-left corner, because map origin (0,0)
    // maps to -offset scaled by density.
    val dx = ((-offset.x) * density).toFloat()
    val dy = ((-offset.y) * density).toFloat()
    // Width and height are clamped to at least 1 pixel so a tiny scale never yields a zero-sized
    // destination.
    val width = (projection.canvasSize.width * scale * density).toFloat().coerceAtLeast(1f)
    val height = (projection.canvasSize.height * scale * density).toFloat().coerceAtLeast(1f)
    // The visible map rectangle is converted to pixels and intersected with the image rectangle.
    // With scale 2, offset.x 100, density 3 and visibleMap.minX 20, the left edge is (40-100)*3 =
    // -180, which is raised to dx = -300 only if that is larger, so it stays -180.
    val left = maxOf(((visibleMap.minX * scale - offset.x) * density).toFloat(), dx)
    val top = maxOf(((visibleMap.minY * scale - offset.y) * density).toFloat(), dy)
    val right = minOf(((visibleMap.maxX * scale - offset.x) * density).toFloat(), dx + width)
    val bottom = minOf(((visibleMap.maxY * scale - offset.y) * density).toFloat(), dy + height)
    // This check runs before saveLayer, so an early return never leaves a layer without its
    // matching restore.
    if (right <= left || bottom <= top) {
        return
    }

    val destinationOffset = IntOffset(dx.roundToInt(), dy.roundToInt())
    val destinationSize = IntSize(
        width = width.roundToInt().coerceAtLeast(1),
        height = height.roundToInt().coerceAtLeast(1)
    )
    // The offscreen layer is limited to the visible part of the image, so pixels outside it are
    // never allocated or composited.
    val maskBounds = Rect(left, top, right, bottom)

    // Composite the overview and tiles in a separate layer, then clip that
    // layer by the boundary mask's alpha (DstIn).
    val shouldMaskBoundary = boundaryMask != null && !boundaryMask.isOpaqueOver(visibleMap)
    if (shouldMaskBoundary) {
        scope.drawContext.canvas.saveLayer(maskBounds, layerPaint)
    }
    scope.drawImage(
        image = mapImage.overview,
        srcOffset = IntOffset.Zero,
        dstOffset = destinationOffset,
        dstSize = destinationSize,
        filterQuality = FilterQuality.Medium
    )
    // scaleX and scaleY convert source-image pixel coordinates, which tile keys use, into canvas
    // units. For example, with a canvas width of 1000 and a source width of 4000, tile left 2000
    // becomes 500 canvas units, and then (500*2-100)*3 = 2700 px at scale 2, offset 100, density
    // 3.
    val scaleX = projection.canvasSize.width / mapImage.sourceWidth
    val scaleY = projection.canvasSize.height / mapImage.sourceHeight
    var index = 0
    val tileCount = mapImage.tiles.size
    // The indexed loop walks the tiles without creating an iterator on each draw.
    while (index < tileCount) {
        val tile = mapImage.tiles[index]
        val tileKey = tile.key
        // Each edge is rounded on its own and size is derived from the difference, so neighbouring
        // tiles that share an edge land on the same pixel column or row with no seam.
        val tileLeft = ((tileKey.left * scaleX * scale - offset.x) * density).roundToInt()
        val tileTop = ((tileKey.top * scaleY * scale - offset.y) * density).roundToInt()
        val tileRight = ((tileKey.right * scaleX * scale - offset.x) * density).roundToInt()
        val tileBottom = ((tileKey.bottom * scaleY * scale - offset.y) * density).roundToInt()
        scope.drawImage(
            image = tile.image,
            srcOffset = IntOffset.Zero,
            dstOffset = IntOffset(tileLeft, tileTop),
            dstSize = IntSize(
                width = (tileRight - tileLeft).coerceAtLeast(1),
                height = (tileBottom - tileTop).coerceAtLeast(1)
            ),
            filterQuality = FilterQuality.Medium
        )
        index += 1
    }

    // Draw the remote overlay tiles above the base overview: coarser ancestor
    // tiles first, then the current draw-level tiles on top of them.
    if (remoteTiles != null && tileStore != null) {
        // Remote tile levels are chosen by pixels per map unit, so density is folded into the
        // scale passed to levelForScale.
        val levelDisplayScale = scale * density
        val drawLevel = RemoteMapTiles.levelForScale(levelDisplayScale, remoteTiles)
        // A null level means no remote level fits this scale, and the remote pass is skipped
        // entirely.
        if (drawLevel != null) {
            val visibleKeys = RemoteMapTiles.visibleTiles(remoteTiles, drawLevel, visibleMapQuad)
            // resolveForDraw fills the two scratch lists, split into coarser ancestor bitmaps and
            // bitmaps for the draw level, and only those lists are read afterwards.
            tileStore.resolveForDraw(visibleKeys, coarserTilesScratch, currentTilesScratch)
            val nativeCanvas = scope.drawContext.canvas.nativeCanvas
            var ci = 0
            val coarserCount = coarserTilesScratch.size
            while (ci < coarserCount) {
                val (key, bitmap) = coarserTilesScratch[ci]
                // spanO is how many map units one tile at level z covers, so tile x spans from
                // x*spanO to (x+1)*spanO before the usual screen transform.
                val spanO = RemoteMapTiles.tileSpanOverview(remoteTiles.tileSize, key.z)
                // The shared tileDstRect is overwritten for every tile, and its float edges are
                // not rounded, unlike the local tiles.
                tileDstRect.set(
                    ((key.x * spanO * scale - offset.x) * density).toFloat(),
                    ((key.y * spanO * scale - offset.y) * density).toFloat(),
                    (((key.x + 1) * spanO * scale - offset.x) * density).toFloat(),
                    (((key.y + 1) * spanO * scale - offset.y) * density).toFloat()
                )
                // A null source rectangle stretches the whole bitmap over tileDstRect.
                nativeCanvas.drawBitmap(bitmap, null, tileDstRect, tileBitmapPaint)
                ci += 1
            }
            val currentCount = currentTilesScratch.size
            ci = 0
            while (ci < currentCount) {
                val (key, bitmap) = currentTilesScratch[ci]
                // Current tiles repeat the coarser transform, so where both exist the sharper tile
                // covers its ancestor exactly.
                val spanO = RemoteMapTiles.tileSpanOverview(remoteTiles.tileSize, key.z)
                tileDstRect.set(
                    ((key.x * spanO * scale - offset.x) * density).toFloat(),
                    ((key.y * spanO * scale - offset.y) * density).toFloat(),
                    (((key.x + 1) * spanO * scale - offset.x) * density).toFloat(),
                    (((key.y + 1) * spanO * scale - offset.y) * density).toFloat()
                )
                nativeCanvas.drawBitmap(bitmap, null, tileDstRect, tileBitmapPaint)
                ci += 1
            }
        }
    }

    // The mask is drawn last, so DstIn keeps the layer's pixels in proportion to the mask alpha.
    // The restore then composites the clipped layer, which must pair with the saveLayer made under
    // the same condition.
    if (shouldMaskBoundary) {
        scope.drawImage(
            image = boundaryMask!!.image,
            srcOffset = IntOffset.Zero,
            dstOffset = destinationOffset,
            dstSize = destinationSize,
            filterQuality = FilterQuality.Medium,
            blendMode = BlendMode.DstIn
        )
        scope.drawContext.canvas.restore()
    }
}

/**
 * Draws the vector version of the map. The boundary polygon is drawn with a gradient fill, a
 * blurred glow, a gradient stroke and a fine hairline, and then each zone gets a fill and an
 * outline, plus a glow for the user's zone.
 */
private fun drawDataMap(
    scope: DrawScope,
    pack: Pack,
    projection: MapProjection,
    zonePaths: ZoneScreenPaths,
    fitScale: Double,
    userZoneId: String?,
    scale: Double,
    offset: MapPoint,
    relZoom: Double,
    density: Float,
    blurPaint: Paint,
    blurFilters: BlurFilterCache
) {
    // Star dust is painted first, so everything else sits above it.
    scope.drawStarDust(density)

    // Fewer than three boundary points form no polygon, so the boundary is skipped, but zones are
    // still drawn.
    if (pack.boundary.size >= 3) {
        val points = pack.boundary.map { screenPx(projection, it, scale, offset, density) }
        // The corner radius grows with relZoom but never drops below 18 before density. With
        // relZoom 0.5 the value is 14, raised to 18, which gives 54 px at density 3.
        val corner = ((28.0 * relZoom).coerceAtLeast(18.0) * density).toFloat()
        val path = roundedPolygonPath(points, corner)
        // This gradient runs across the whole canvas rather than the path bounds, so its colours
        // stay fixed on screen while the map pans.
        scope.drawPath(
            path = path,
            brush = Brush.linearGradient(
                colors = listOf(
                    MirageColors.violet.copy(alpha = 0.42f),
                    MirageColors.plum.copy(alpha = 0.22f),
                    MirageColors.violet.copy(alpha = 0.36f)
                ),
                start = Offset.Zero,
                end = Offset(scope.size.width, scope.size.height)
            )
        )
        // The blurred glow goes down before the sharp strokes so they sit crisply on top of it.
        scope.drawBlurredStroke(
            path = path,
            color = MirageColors.fromHex(pack.theme.glow).copy(alpha = 0.45f),
            strokeWidthPx = 10f * density,
            blurRadiusPx = 12f * density,
            paint = blurPaint,
            blurFilters = blurFilters
        )
        scope.drawPath(
            path = path,
            brush = Brush.linearGradient(
                colors = listOf(
                    MirageColors.pink.copy(alpha = 0.55f),
                    MirageColors.pearl.copy(alpha = 0.52f),
                    MirageColors.aqua.copy(alpha = 0.5f),
                    MirageColors.burntOrange.copy(alpha = 0.45f)
                ),
                start = Offset.Zero,
                end = Offset(scope.size.width, scope.size.height)
            ),
            style = Stroke(width = 2.2f * density, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
        scope.drawPath(
            path = path,
            color = MirageColors.pearl.copy(alpha = 0.58f),
            style = Stroke(width = 0.8f * density, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }

    pack.zones.forEach { zone ->
        val path = zonePaths.screenPath(zone.id, fitScale, scale, offset, density) ?: return@forEach
        // A null userZoneId matches no zone, so every zone then uses the dimmer, thinner style.
        val active = zone.id == userZoneId
        val bounds = path.getBounds()

        // The zone gradients run from the top-left to the bottom-right of the zone's own bounds,
        // so each zone shows the full colour sweep regardless of its size.
        scope.drawPath(
            path = path,
            brush = Brush.linearGradient(
                colors = listOfNotNull(
                    MirageColors.pearl.copy(alpha = if (active) 0.19f else 0.09f),
                    (if (zone.kind == ZoneKind.stage) MirageColors.plum else MirageColors.burntOrange).copy(alpha = if (active) 0.28f else 0.16f),
                    MirageColors.violet.copy(alpha = if (active) 0.22f else 0.12f)
                ),
                start = Offset(bounds.left, bounds.top),
                end = Offset(bounds.right, bounds.bottom)
            )
        )
        scope.drawPath(
            path = path,
            brush = Brush.linearGradient(
                colors = listOfNotNull(
                    MirageColors.pearl.copy(alpha = if (active) 0.65f else 0.28f),
                    MirageColors.pink.copy(alpha = if (active) 0.55f else 0.2f),
                    MirageColors.aqua.copy(alpha = if (active) 0.5f else 0.2f)
                ),
                start = Offset(bounds.left, bounds.top),
                end = Offset(bounds.right, bounds.bottom)
            ),
            style = Stroke(
                width = (if (active) 1.8f else 1.0f) * density,
                join = StrokeJoin.Round
            )
        )
        // The glow is drawn after the zone's fill and outline, so it lies over them.
        if (active) {
            drawActiveZoneGlow(
                scope = scope,
                zone = zone,
                path = path,
                projection = projection,
                scale = scale,
                offset = offset,
                density = density,
                blurPaint = blurPaint,
                blurFilters = blurFilters
            )
        }
    }
}

/**
 * Adds a soft radial fill centred on the zone's centre point and a blurred pearl stroke along the
 * zone outline.
 */
private fun drawActiveZoneGlow(
    scope: DrawScope,
    zone: Zone,
    path: Path,
    projection: MapProjection,
    scale: Double,
    offset: MapPoint,
    density: Float,
    blurPaint: Paint,
    blurFilters: BlurFilterCache
) {
    val bounds = path.getBounds()
    val center = screenPx(projection, zone.center, scale, offset, density)
    // The radius is 72% of the larger bounds side, with a floor of 30 dp. For example, a 200 by
    // 100 px zone gives 144 px, while a 20 px zone at density 2 gets 60 px.
    val radius = maxOf(30f * density, maxOf(bounds.width, bounds.height) * 0.72f)
    // The radial gradient fades to transparent at the radius and is clipped to the zone path, so
    // the glow never spills outside the zone.
    scope.drawPath(
        path = path,
        brush = Brush.radialGradient(
            colors = listOf(
                MirageColors.pearl.copy(alpha = 0.24f),
                MirageColors.pink.copy(alpha = 0.14f),
                MirageColors.aqua.copy(alpha = 0.05f),
                Color.Transparent
            ),
            center = center,
            radius = radius
        )
    )
    scope.drawBlurredStroke(
        path = path,
        color = MirageColors.pearl.copy(alpha = 0.45f),
        strokeWidthPx = 4f * density,
        blurRadiusPx = 8f * density,
        paint = blurPaint,
        blurFilters = blurFilters
    )
}
