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
package com.prirator.mirage.ui.map

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.prirator.mirage.core.logic.OverviewQuad
import com.prirator.mirage.core.logic.RemoteMapTiles
import com.prirator.mirage.core.logic.RemoteTileKey
import com.prirator.mirage.core.model.MapTilesInfo
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.core.model.ZoneKind
import com.prirator.mirage.data.MapTileStore
import com.prirator.mirage.ui.theme.MirageColors
import kotlin.math.roundToInt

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
    drawStarDust(scope, density)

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
        drawBlurredStroke(
            scope = scope,
            path = path,
            glowColor = MirageColors.fromHex(pack.theme.glow).copy(alpha = 0.45f),
            strokeWidth = 10f * density,
            blurRadius = 12f * density,
            blurPaint = blurPaint,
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
    drawBlurredStroke(
        scope = scope,
        path = path,
        glowColor = MirageColors.pearl.copy(alpha = 0.45f),
        strokeWidth = 4f * density,
        blurRadius = 8f * density,
        blurPaint = blurPaint,
        blurFilters = blurFilters
    )
}
