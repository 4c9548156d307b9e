/*
 * Computes camera transforms for a rotatable, zoomable map: the zoom range and opening scale, fits
 * for lines, focus targets and point groups, and conversion between map and screen points. Every
 * transform is a scale plus an offset in scaled map units, applied as screen = center + R(p·scale
 * − offset − center), with rotation about the viewport center. screenPoint, mapPoint and
 * solveOffset are the forward, inverse and solve-for-offset forms of that one equation. Fitting
 * methods pick a scale, solveOffset puts a chosen map point at a chosen screen point, and
 * clampedOffset then limits the offset so the grounds stay within reach. The crew and recenter
 * fits repeat this, widening their padding until the fan-out layout of anchors no longer spills
 * past it.
 */
package com.prirator.mirage.ui.map

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

object MapCameraMath {

    /**
     * Camera state: `scale` multiplies map coordinates, and `offset` is subtracted in scaled units
     * before rotation about the viewport center, as screenPoint does.
     */
    data class Transform(val scale: Double, val offset: MapPoint)

    /**
     * Zoom range for a map: minScale and maxScale bound the fits in this object, and
     * defaultFitScale is the opening scale and the base that relative zooms multiply; it equals
     * fitScale unless given.
     */
    data class ScaleLimits(
        val fitScale: Double,
        val minScale: Double,
        val maxScale: Double,
        val defaultFitScale: Double = fitScale,
    )

    /** Margin kept around a line when contain-fitting it. */
    const val LINE_MARGIN_DP = 20.0

    /** Clearance of the place band's interior rect. */
    const val PLACE_CLEARANCE_DP = 28.0

    /** Lower bound of the default scale for maps without an image, as a
     *  fraction of the contain fit.
     */
    private const val DATA_MAP_FLOOR_FACTOR = 0.82

    /** Insets of the opening view for maps without an image. */
    private const val OPENING_INSET_HORIZONTAL_DP = 20.0

    /**
     * The top and bottom insets together take 322 from the viewport height before the grounds are
     * contain-fitted for the opening view.
     */
    private const val OPENING_INSET_TOP_DP = 118.0

    private const val OPENING_INSET_BOTTOM_DP = 204.0

    /**
     * Rotated direction components within this of zero are treated as zero in clampedOffset, so an
     * axis-aligned direction never divides by a near-zero number.
     */
    private const val EPS = 1e-9

    /** Insets `band` by [PLACE_CLEARANCE_DP] on every side, or null when it is too small. */
    fun placeBand(band: MapRect): MapRect? {
        // The check is strict at the limit: a band 56 wide returns null, while a band 100 wide
        // yields an interior 44 wide.
        if (band.width <= 2 * PLACE_CLEARANCE_DP || band.height <= 2 * PLACE_CLEARANCE_DP) return null
        return MapRect(
            x = band.minX + PLACE_CLEARANCE_DP,
            y = band.minY + PLACE_CLEARANCE_DP,
            width = band.width - 2 * PLACE_CLEARANCE_DP,
            height = band.height - 2 * PLACE_CLEARANCE_DP,
        )
    }

    fun scaleLimits(
        groundsRect: MapRect,
        viewportSize: MapSize,
        freeBand: MapRect? = null,
        topTileLevel: Int? = null,
        density: Double = 1.0,
        hasMapImage: Boolean = false,
    ): ScaleLimits {
        // A viewport of one unit or less has no usable size, so fixed limits are returned instead
        // of dividing by it.
        if (viewportSize.width <= 1 || viewportSize.height <= 1) {
            return ScaleLimits(fitScale = 1.0, minScale = 1.0, maxScale = 4.0)
        }
        // fillFit covers the viewport with the grounds on both axes and containFit shows all of
        // them; for a 400×800 viewport and 1000×1000 grounds they are 0.8 and 0.4.
        val fillFit = max(
            viewportSize.width / groundsRect.width,
            viewportSize.height / groundsRect.height
        )
        val containFit = min(
            viewportSize.width / groundsRect.width,
            viewportSize.height / groundsRect.height
        )
        // When the free band survives placeBand, the grounds must fit its interior, but never
        // above containFit; a band too small for placeBand leaves freeFit null and containFit is
        // used.
        val freeFit = freeBand?.let { band ->
            placeBand(band)?.let { rect ->
                min(containFit, min(rect.width / groundsRect.width, rect.height / groundsRect.height))
            }
        }
        val minScale = freeFit ?: containFit
        // The cap is 6.5 times fillFit with a floor of 4, lowered by tile depth but never below
        // minScale; with fillFit 0.8 it is 5.2, and top tile level 2 at density 3 lowers it to 2.
        val maxScale = max(
            minScale,
            maxScaleWithTiles(max(6.5 * fillFit, 4.0), topTileLevel, density)
        )
        // Image maps open filled; others open contain-fitted inside the opening insets, floored at
        // a fraction of containFit. In the 400×800 example the usable space is 360×478, giving
        // 0.36, which beats the floor 0.4 × 0.82 = 0.328.
        val defaultFitScale = if (hasMapImage) {
            fillFit.coerceAtMost(maxScale)
        } else {
            val usableWidth = max(1.0, viewportSize.width - 2 * OPENING_INSET_HORIZONTAL_DP)
            val usableHeight = max(1.0, viewportSize.height - OPENING_INSET_TOP_DP - OPENING_INSET_BOTTOM_DP)
            val containDefault = min(
                usableWidth / groundsRect.width,
                usableHeight / groundsRect.height
            )
            max(containFit * DATA_MAP_FLOOR_FACTOR, containDefault).coerceAtMost(maxScale)
        }
        return ScaleLimits(
            fitScale = fillFit,
            minScale = minScale,
            maxScale = maxScale,
            defaultFitScale = defaultFitScale,
        )
    }

    fun maxScaleWithTiles(todayMax: Double, topTileLevel: Int?, density: Double): Double {
        // A missing or non-positive tile level, or a non-positive density, leaves the cap as
        // given.
        if (topTileLevel == null || topTileLevel < 1 || density <= 0) return todayMax
        // Each tile level doubles the allowed zoom, divided by density; level 3 at density 2
        // allows 8 × 1.5 / 2 = 6.
        return min(todayMax, 2.0.pow(topTileLevel) * 1.5 / density)
    }

    fun lineContainFit(
        lineRect: MapRect,
        band: MapRect,
        viewport: MapSize,
        rotation: Double = 0.0,
    ): Transform {
        // Absolute sine and cosine give the axis-aligned extent of the rotated line rect for any
        // rotation sign or quadrant.
        val cosR = abs(cos(rotation))
        val sinR = abs(sin(rotation))
        val extentX = lineRect.width * cosR + lineRect.height * sinR
        val extentY = lineRect.width * sinR + lineRect.height * cosR
        val bandFit = min(
            fitAxis(band.width - 2 * LINE_MARGIN_DP, extentX),
            fitAxis(band.height - 2 * LINE_MARGIN_DP, extentY)
        )
        val viewportFit = min(
            fitAxis(viewport.width - 2 * LINE_MARGIN_DP, extentX),
            fitAxis(viewport.height - 2 * LINE_MARGIN_DP, extentY)
        )
        // When the band allows less than half of what the whole viewport allows, the band is
        // ignored and the line is centered in the viewport. Example: a 100×0 line, a band 200 wide
        // and a viewport 400 wide give bandFit 1.6 and viewportFit 3.6, so 3.6 is used.
        val notClippable = bandFit < 0.5 * viewportFit
        val chosen = if (notClippable) viewportFit else bandFit
        // A line with no extent makes both fits infinite; a scale of 1 is used then, as it is for
        // a zero fit.
        val raw = if (chosen.isFinite() && chosen > 0) chosen else 1.0
        val target = if (notClippable) {
            MapPoint(viewport.width / 2, viewport.height / 2)
        } else {
            MapPoint(band.midX, band.midY)
        }
        val offset = solveOffset(
            MapPoint(lineRect.midX, lineRect.midY), target, raw, rotation, viewport
        )
        return Transform(scale = raw, offset = offset)
    }

    /** Scale limits whose fit and default are the line fit. */
    fun lineScaleLimits(
        groundsRect: MapRect,
        viewportSize: MapSize,
        lineFit: Double,
        freeBand: MapRect? = null,
        topTileLevel: Int? = null,
        density: Double = 1.0,
    ): ScaleLimits {
        // The base limits are computed as for an image map; only their minimum and maximum are
        // kept.
        val base = scaleLimits(
            groundsRect, viewportSize, freeBand, topTileLevel, density, hasMapImage = true
        )
        // minScale is lowered to lineFit when needed so the line fit lies inside the range, and
        // the default is capped by the tile-based maximum.
        return ScaleLimits(
            fitScale = lineFit,
            minScale = minOf(base.minScale, lineFit),
            maxScale = base.maxScale,
            defaultFitScale = lineFit.coerceAtMost(base.maxScale),
        )
    }

    /**
     * Contain-fits `lineRect` into `band`, then clamps the offset to the
     * line's bounds.
     */
    fun lineFitTransform(
        lineRect: MapRect,
        band: MapRect,
        clampViewport: MapSize,
        rotation: Double = 0.0,
        viewportHeight: Double = clampViewport.height,
        freeBand: MapRect? = null,
    ): Transform {
        // The contain fit uses viewportHeight, which may differ from the clamp viewport's height,
        // and the clamp then keeps the line's own rect in reach rather than the grounds.
        val fit = lineContainFit(
            lineRect, band, MapSize(clampViewport.width, viewportHeight), rotation
        )
        val offset = clampedOffset(
            fit.offset, fit.scale, lineRect, clampViewport, rotation, viewportHeight,
            freeBand = freeBand,
        )
        return Transform(scale = fit.scale, offset = offset)
    }

    fun focusTransform(
        targetRect: MapRect,
        band: MapRect,
        zoom: CameraZoom,
        currentScale: Double,
        limits: ScaleLimits,
        groundsRect: MapRect,
        clampViewport: MapSize,
        rotation: Double = 0.0,
        viewportHeight: Double = clampViewport.height,
        freeBand: MapRect? = null,
    ): Transform {
        val cosR = abs(cos(rotation))
        val sinR = abs(sin(rotation))
        val extentX = targetRect.width * cosR + targetRect.height * sinR
        val extentY = targetRect.width * sinR + targetRect.height * cosR
        // Keep holds the current scale, Relative multiplies the default scale, and FitTarget
        // contain-fits the rotated target extents into the band with no margin; a zero-size target
        // makes FitTarget infinite, which the clamp below turns into maxScale.
        var nextScale = when (zoom) {
            CameraZoom.Keep -> currentScale
            is CameraZoom.Relative -> zoom.multiple * limits.defaultFitScale
            CameraZoom.FitTarget -> min(
                fitAxis(band.width, extentX),
                fitAxis(band.height, extentY)
            )
        }
        nextScale = nextScale.coerceIn(limits.minScale, limits.maxScale)
        val offset = solveOffset(
            p = MapPoint(targetRect.midX, targetRect.midY),
            a = MapPoint(band.midX, band.midY),
            scale = nextScale,
            rotation = rotation,
            viewport = MapSize(clampViewport.width, viewportHeight),
        )
        // The offset is clamped to the grounds, so a target near their edge may end up away from
        // the band center.
        val clampedOffset = clampedOffset(
            offset,
            nextScale,
            groundsRect,
            clampViewport,
            rotation,
            viewportHeight,
            freeBand = freeBand,
        )
        return Transform(scale = nextScale, offset = clampedOffset)
    }

    /** Contain-fits the crew's spread into `band`, growing the padding until
     *  the fanned-out crew anchors fit. */
    fun crewTransform(
        points: List<MapPoint>,
        crewAnchors: List<Pair<String, MapPoint>>,
        allAnchors: List<Pair<String, MapPoint>>,
        userPoint: MapPoint?,
        band: MapRect,
        labelPadding: MapInsets,
        limits: ScaleLimits,
        groundsRect: MapRect,
        clampViewport: MapSize,
        rotation: Double,
        viewportHeight: Double,
        freeBand: (MapRect)? = null,
        maxRelativeZoom: (Double)? = null,
    ): Transform {
        // The spread is measured in the rotated frame, so its width and height are as seen on
        // screen; points must be non-empty, as minOf throws on an empty list.
        val rotated = points.map { rotate(it, rotation) }
        val minX = rotated.minOf { it.x }
        val minY = rotated.minOf { it.y }
        val spreadW = rotated.maxOf { it.x } - minX
        val spreadH = rotated.maxOf { it.y } - minY
        // The spread's center is rotated back into map coordinates, which solveOffset expects.
        val spreadMid = rotate(MapPoint(minX + spreadW / 2, minY + spreadH / 2), -rotation)
        val viewportSize = MapSize(clampViewport.width, viewportHeight)
        val crewIds = crewAnchors.map { it.first }.toSet()
        // maxRelativeZoom caps the scale at that multiple of the default scale, never above
        // maxScale.
        val ceiling = maxRelativeZoom?.let {
            minOf(limits.maxScale, limits.defaultFitScale * it)
        } ?: limits.maxScale
        var offsets = MapInsets(0.0, 0.0, 0.0, 0.0)
        // Each pass grows the per-side offsets to the largest spill seen; offsets never shrink,
        // and the loop returns on the first pass whose spill stays within them.
        while (true) {
            val padding = labelPadding
            val p1 = MapInsets(
                top = padding.top + offsets.top,
                left = padding.left + offsets.left,
                bottom = padding.bottom + offsets.bottom,
                right = padding.right + offsets.right,
            )
            val rect = shrink(band, p1)
            // All points coincide, so there is no spread to fit and the default scale is used.
            val fit = if (spreadW <= 0 && spreadH <= 0) {
                limits.defaultFitScale
            } else {
                // Padding larger than the band leaves zero space, so the fit becomes 0 and the
                // clamp raises it to minScale.
                min(fitAxis(rect.width, spreadW), fitAxis(rect.height, spreadH))
            }
            val scale = fit.coerceIn(limits.minScale, ceiling)
            val offset = solveOffset(spreadMid, MapPoint(rect.midX, rect.midY),
                scale, rotation, viewportSize)
            val transform = Transform(
                scale,
                clampedOffset(
                    offset, scale, groundsRect, clampViewport, rotation, viewportHeight,
                    freeBand = freeBand,
                )
            )
            // Only crew ids are measured, though all anchors and the user point take part in the
            // fan-out layout.
            val spread = fanOutSpread(
                allAnchors, userPoint, transform, rotation, viewportSize, crewIds
            )
            if (spread.top <= offsets.top &&
                spread.left <= offsets.left &&
                spread.bottom <= offsets.bottom &&
                spread.right <= offsets.right
            ) {
                return transform
            }
            offsets = MapInsets(
                top = max(offsets.top, spread.top),
                left = max(offsets.left, spread.left),
                bottom = max(offsets.bottom, spread.bottom),
                right = max(offsets.right, spread.right),
            )
        }
    }

    fun fitScale(
        points: List<MapPoint>,
        band: MapRect,
        labelPadding: MapInsets,
        limits: ScaleLimits,
        rotation: Double = 0.0,
        maxRelativeZoom: (Double)? = null,
    ): Double {
        // An empty group opens at the default scale, as does a group with no spread below.
        if (points.isEmpty()) return limits.defaultFitScale
        val rotated = points.map { rotate(it, rotation) }
        val groupWidth = rotated.maxOf { it.x } - rotated.minOf { it.x }
        val groupHeight = rotated.maxOf { it.y } - rotated.minOf { it.y }
        val rect = shrink(band, labelPadding)
        val ceiling = maxRelativeZoom?.let {
            minOf(limits.maxScale, limits.defaultFitScale * it)
        } ?: limits.maxScale
        val fit = if (groupWidth <= 0 && groupHeight <= 0) {
            limits.defaultFitScale
        } else {
            min(fitAxis(rect.width, groupWidth), fitAxis(rect.height, groupHeight))
        }
        return fit.coerceIn(limits.minScale, ceiling)
    }

    /**
     * An axis with no extent places no limit, so the other axis decides; negative space counts as
     * zero.
     */
    private fun fitAxis(space: Double, extent: Double) =
        if (extent > 0) max(0.0, space) / extent else Double.POSITIVE_INFINITY

    fun rotate(v: MapPoint, r: Double): MapPoint {
        // A zero angle returns the same instance unchanged.
        if (r == 0.0) return v
        val cosR = cos(r)
        val sinR = sin(r)
        return MapPoint(x = v.x * cosR - v.y * sinR, y = v.x * sinR + v.y * cosR)
    }

    fun screenPoint(p: MapPoint, scale: Double, offset: MapPoint, rotation: Double, viewport: MapSize): MapPoint {
        val cx = viewport.width / 2
        val cy = viewport.height / 2
        val rotatedPoint = rotate(
            MapPoint(
                x = p.x * scale - offset.x - cx,
                y = p.y * scale - offset.y - cy,
            ),
            rotation
        )
        return MapPoint(x = cx + rotatedPoint.x, y = cy + rotatedPoint.y)
    }

    fun mapPoint(s: MapPoint, scale: Double, offset: MapPoint, rotation: Double, viewport: MapSize): MapPoint {
        // A non-positive scale has no inverse, so the origin is returned.
        if (scale <= 0) return MapPoint.Zero
        val cx = viewport.width / 2
        val cy = viewport.height / 2
        // Undoes screenPoint: the rotation about the center is reversed, then the offset is added
        // back and the scale divided out.
        val unrotated = rotate(MapPoint(s.x - cx, s.y - cy), -rotation)
        return MapPoint(
            x = (unrotated.x + cx + offset.x) / scale,
            y = (unrotated.y + cy + offset.y) / scale,
        )
    }

    fun solveOffset(
        p: MapPoint,
        a: MapPoint,
        scale: Double,
        rotation: Double,
        viewport: MapSize,
    ): MapPoint {
        // Solves screenPoint's equation for the offset that sends p to screen point a. Example: a
        // 400×600 viewport, scale 2, no rotation, p = (100, 50) and a = (200, 300) give offset (0,
        // −200), and screenPoint of p is then (200, 300).
        val cx = viewport.width / 2
        val cy = viewport.height / 2
        val delta = rotate(
            MapPoint(
                x = a.x - cx,
                y = a.y - cy,
            ),
            -rotation
        )
        return MapPoint(
            x = p.x * scale - cx - delta.x,
            y = p.y * scale - cy - delta.y,
        )
    }

    fun recenterTransform(
        points: List<MapPoint>,
        friendAnchors: List<Pair<String, MapPoint>>,
        userPoint: MapPoint?,
        band: MapRect,
        labelPadding: MapInsets,
        limits: ScaleLimits,
        groundsRect: MapRect,
        clampViewport: MapSize,
        rotation: Double = 0.0,
        viewportHeight: Double = clampViewport.height,
        freeBand: (MapRect)? = null,
    ): Transform {
        // With fewer than two points, the camera centers on the single point, or on the grounds
        // center when there is none, at the default scale with no fitting.
        if (points.size < 2) {
            val point = points.firstOrNull() ?: MapPoint(groundsRect.midX, groundsRect.midY)
            val singular = MapRect(x = point.x, y = point.y, width = 0.0, height = 0.0)
            return focusTransform(
                targetRect = singular,
                band = shrink(band, labelPadding),
                zoom = CameraZoom.Keep,
                currentScale = limits.defaultFitScale,
                limits = limits,
                groundsRect = groundsRect,
                clampViewport = clampViewport,
                rotation = rotation,
                viewportHeight = viewportHeight,
                freeBand = freeBand,
            )
        }
        // The bounding box is in map coordinates; focusTransform accounts for rotation when
        // fitting it.
        val minX = points.minOf { it.x }
        val minY = points.minOf { it.y }
        val targetRect = MapRect(
            x = minX,
            y = minY,
            width = points.maxOf { it.x } - minX,
            height = points.maxOf { it.y } - minY,
        )
        var offsets = MapInsets(0.0, 0.0, 0.0, 0.0)
        while (true) {
            val padding = MapInsets(
                top = offsets.top + labelPadding.top,
                left = offsets.left + labelPadding.left,
                bottom = offsets.bottom + labelPadding.bottom,
                right = offsets.right + labelPadding.right,
            )
            val transform = focusTransform(
                targetRect = targetRect,
                band = shrink(band, padding),
                zoom = CameraZoom.FitTarget,
                currentScale = limits.defaultFitScale,
                limits = limits,
                groundsRect = groundsRect,
                clampViewport = clampViewport,
                rotation = rotation,
                viewportHeight = viewportHeight,
                freeBand = freeBand,
            )
            // Every friend anchor counts here, since `only` is null.
            val spread = fanOutSpread(
                anchors = friendAnchors,
                userPoint = userPoint,
                t = transform,
                rotation = rotation,
                viewport = MapSize(clampViewport.width, viewportHeight),
                only = null,
            )
            if (spread.top <= offsets.top &&
                spread.left <= offsets.left &&
                spread.bottom <= offsets.bottom &&
                spread.right <= offsets.right
            ) {
                return transform
            }
            offsets = MapInsets(
                top = maxOf(offsets.top, spread.top),
                left = maxOf(offsets.left, spread.left),
                bottom = maxOf(offsets.bottom, spread.bottom),
                right = maxOf(offsets.right, spread.right),
            )
        }
    }

    /** How far the fan-out layout moves the anchors on screen, per side. */
    private fun fanOutSpread(
        anchors: List<Pair<String, MapPoint>>,
        userPoint: MapPoint?,
        t: Transform,
        rotation: Double,
        viewport: MapSize,
        only: (Set<String>)?,
    ): MapInsets {
        fun screen(p: MapPoint) = screenPoint(p, t.scale, t.offset, rotation, viewport)

        // Anchors and the user point are converted to screen points, and the fan-out positions are
        // computed in screen space.
        val onMap = anchors.map { it.first to screen(it.second) }
        val ideal = ConstellationGraph.fanOutPositions(
            onMap,
            userPoint?.let { screen(it) },
            48.0,
            40.0,
        )
        var over = MapInsets(0.0, 0.0, 0.0, 0.0)
        // `over` starts at zero, so no side is negative; top and left record movement up and left,
        // bottom and right movement down and right.
        for ((id, point) in onMap) {
            if (only != null && id !in only) continue
            // getValue throws if the layout returned no position for an id.
            val to = ideal.getValue(id)
            over = MapInsets(
                top = maxOf(over.top, point.y - to.y),
                left = maxOf(over.left, point.x - to.x),
                bottom = maxOf(over.bottom, to.y - point.y),
                right = maxOf(over.right, to.x - point.x),
            )
        }
        return over
    }

    /**
     * There is no clamping: padding wider than the band gives a negative size, which fitAxis reads
     * as no space.
     */
    private fun shrink(band: MapRect, padding: MapInsets): MapRect =
        MapRect(
            x = band.x + padding.left,
            y = band.y + padding.top,
            width = band.width - padding.left - padding.right,
            height = band.height - padding.top - padding.bottom,
        )

    /**
     * Below twice the default, a double tap zooms to 2.5 times default, capped at maxScale; at or
     * above it, back to default, at least minScale. With default 0.4 and relative zoom 1 the
     * target is 1.0.
     */
    fun doubleTapTargetScale(currentRelativeZoom: Double, limits: ScaleLimits): Double {
        if (currentRelativeZoom < 2.0) {
            return min(limits.maxScale, limits.defaultFitScale * 2.5)
        }
        return max(limits.minScale, limits.defaultFitScale)
    }

    /** Wraps an angle into (-π, π]. */
    fun wrapAngle(r: Double): Double {
        // rem keeps the sign of r, so the result lies in (−2π, 2π) and one correction suffices;
        // −3π/2 becomes π/2, and −π becomes π.
        var a = r.rem(2 * PI)
        if (a <= -PI) a += 2 * PI
        if (a > PI) a -= 2 * PI
        return a
    }

    fun clampedOffset(
        raw: MapPoint,
        scale: Double,
        groundsRect: MapRect,
        clampViewport: MapSize,
        rotation: Double = 0.0,
        viewportHeight: Double = clampViewport.height,
        widenTo: (MapPoint)? = null,
        freeBand: (MapRect)? = null,
    ): MapPoint {
        // The clamp rect uses clampViewport's height, while the center used in `half` uses
        // viewportHeight.
        val width = clampViewport.width
        val viewportRect = MapRect(
            x = 0.0,
            y = 0.0,
            width = width,
            height = clampViewport.height,
        )
        // The navigable rect is the free band intersected with the viewport and inset by
        // placeBand; an empty or too-small intersection falls back to the whole viewport.
        val navigableRect = freeBand?.let { band ->
            val top = max(viewportRect.minY, band.minY)
            val left = max(viewportRect.minX, band.minX)
            MapRect(
                x = left,
                y = top,
                width = min(viewportRect.maxX, band.maxX) - left,
                height = min(viewportRect.maxY, band.maxY) - top,
            ).let(::placeBand) ?: viewportRect
        } ?: viewportRect

        // Largest distance from the viewport center along the rotated
        // direction (hx, hy) that still stays inside `rect`.
        fun half(hx: Double, hy: Double, rect: MapRect): Double {
            // The direction is rotated with the view; d stays infinite when both rotated
            // components are near zero.
            val rs = rotate(MapPoint(hx, hy), rotation)
            var d = Double.POSITIVE_INFINITY
            if (rs.x > EPS) d = min(d, (rect.maxX - width / 2) / rs.x)
            if (rs.x < -EPS) d = min(d, (width / 2 - rect.minX) / -rs.x)
            if (rs.y > EPS) d = min(d, (rect.maxY - viewportHeight / 2) / rs.y)
            if (rs.y < -EPS) d = min(d, (viewportHeight / 2 - rect.minY) / -rs.y)
            return d
        }

        // Clamps one axis of the offset so the grounds edges [lo, hi] stay
        // within reach of the viewport and the navigable rect.
        fun clamp(
            coord: Double,
            lo: Double,
            hi: Double,
            ax: Double,
            ay: Double,
            span: Double,
            widen: Double?,
        ): Double {
            // Offset equals the scaled view-center coordinate minus half the span, so each end
            // puts the view center as near a grounds edge as the rect allows. Example: width 400,
            // no rotation, grounds x 0..1000 at scale 1: half is 200 each way, giving offsets 0 to
            // 600, where the view's left edge meets 0 and its right edge meets 1000.
            fun ends(rect: MapRect): Pair<Double, Double> {
                val center = span / 2
                return Pair(
                    lo * scale + half(-ax, -ay, rect) - center,
                    hi * scale - half(ax, ay, rect) - center,
                )
            }

            val (viewLo, viewHi) = ends(viewportRect)
            val (bandLo, bandHi) = ends(navigableRect)
            // Taking min and max over both rects keeps the looser of the two limits and keeps low
            // at or below high even when the grounds are smaller than the view.
            var low = minOf(viewLo, viewHi, bandLo, bandHi)
            var high = maxOf(viewLo, viewHi, bandLo, bandHi)
            // widenTo stretches the range to include that offset.
            if (widen != null) {
                low = min(low, widen)
                high = max(high, widen)
            }
            return coord.coerceIn(low, high)
        }

        // The x axis uses direction (1, 0) with the width as span; the y axis uses (0, 1) with
        // viewportHeight.
        return MapPoint(
            x = clamp(
                raw.x, groundsRect.minX, groundsRect.maxX,
                1.0, 0.0, width, widenTo?.x
            ),
            y = clamp(
                raw.y, groundsRect.minY, groundsRect.maxY,
                0.0, 1.0, viewportHeight, widenTo?.y
            ),
        )
    }
}
