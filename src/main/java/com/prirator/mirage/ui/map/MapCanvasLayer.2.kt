/*
 * Draws the map canvas and builds the feathered mask that confines map art to a pack's boundary.
 * drawMapLayer resolves the current layout and rotates the canvas by it. It then either draws
 * tiled art, followed by an optional active-zone glow and boundary outline, or falls back to
 * drawDataMap. buildBoundaryFeatherMask rasterizes the boundary into a small bitmap and softens
 * its edges. It pairs that bitmap with a summed-area table of the pixels that are not fully
 * opaque. glowStepAlpha maps a 0..1 fraction to an alpha byte along an ease-out curve.
 */
package com.prirator.mirage.ui.map

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.data.MapTileStore
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

private fun drawMapLayer(
    state: State<Int>?,
    resolver: MapFrameResolver,
    tiledImage: TiledMapImage?,
    projection: MapProjection,
    boundaryMask: BoundaryMask?,
    composePaint: androidx.compose.ui.graphics.Paint,
    pack: Pack,
    tileStore: MapTileStore,
    androidPaint: Paint,
    bounds: RectF,
    visibleTiles: List<MapTileRef>,
    pendingTiles: List<MapTileRef>,
    zoneId: String?,
    zonePaths: ZoneScreenPaths,
    glowPaint: Paint,
    blurFilters: BlurFilterCache,
    drawBoundary: Boolean,
    outerStroke: Stroke,
    innerStroke: Stroke,
    drawScope: DrawScope
) {
    // Read the state so the canvas redraws when it changes.
    state?.value
    // The layout is resolved on every draw, so scale, offset, fitScale and rotation always match
    // the current frame, and all drawing below uses these values.
    val layout = resolver.resolve()
    val density = drawScope.density
    val scale = layout.scale
    val offset = layout.offset
    val fitScale = layout.fitScale
    // layout.rotation is in radians while rotate expects degrees. With no pivot given, rotate
    // turns around the center of the draw area, and everything below is drawn inside that
    // rotation.
    val rotation = Math.toDegrees(layout.rotation).toFloat()
    drawScope.rotate(degrees = rotation) {
        // Tiled art is drawn only when an image exists and the projection reports one; otherwise
        // drawDataMap draws everything.
        if (tiledImage != null && projection.hasMapImage) {
            drawTiledMapImage(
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
                        zone = zone,
                        path = path,
                        projection = projection,
                        scale = scale,
                        offset = offset,
                        d = density,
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
