/*
 * Keeps the map camera's scale, offset and rotation in Compose state and moves them through
 * instant sets, springs, decay flings and reveals. Every move limits scale to [minScale, maxScale]
 * and runs the offset through clampedOffset, except setPinned, which solves the offset instead of
 * clamping it. updateLimits must run before any move, because it stores the viewport size, the
 * Free-mode band and the scale limits that the clamp and the projections read. reveal keeps a
 * per-selection latch in revealOffset, revealByCorrection and revealSelection, and any reveal that
 * moves the camera sets mode back to Free.
 */
package com.prirator.mirage.ui.map

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.prirator.mirage.core.logic.OverviewQuad

import kotlin.math.hypot

/**
 * Camera state for the interactive map: scale, offset and rotation plus the scale limits.
 * Held in Compose State so writes invalidate readers; [MapCameraMath] owns the math.
 */
class MapCamera {
    var scale by mutableDoubleStateOf(1.0)
    var offsetX by mutableDoubleStateOf(0.0)
    var offsetY by mutableDoubleStateOf(0.0)
    var rotation by mutableDoubleStateOf(0.0)
    var viewportWidth by mutableDoubleStateOf(0.0)
    var viewportHeight by mutableDoubleStateOf(0.0)
    /**
     * The four limit fields are written only by updateLimits; their defaults keep relativeZoom at
     * 1.0 before the first layout.
     */
    var fitScale by mutableDoubleStateOf(1.0)
    var minScale by mutableDoubleStateOf(1.0)
    var maxScale by mutableDoubleStateOf(4.0)
    var defaultFitScale by mutableDoubleStateOf(1.0)
    /**
     * Any mode other than Free latches revealByCorrection on the next reveal, and a reveal that
     * moves the camera resets the mode to Free.
     */
    var mode by mutableStateOf(MapLocationMode.Free)
    var followWaiting by mutableStateOf(false)
    /** Measured top edge (dp) of an open bottom card; null means no card, and the clamp viewport
     *  falls back to [viewportHeight]. */
    var openCardTopDp by mutableStateOf<Double?>(null)

    /** The reveal's hold offset, stored only when the clamp would move it. Matched to the live
     *  transform by its (scale, rotation) and used as the clamp's `widenTo` when none is given. */
    var revealOffset: RevealHold? = null
    /** Per-selection latch: set once a locked mode has handled the reveal, after which reveals keep
     *  the current zoom. Cleared whenever the request's selection changes (set by `reveal`). */
    var revealByCorrection = false
    /**
     * Compared with != against each reveal's selection; a null selection equals the initial null,
     * so a first reveal without a selection keeps the latch as it is.
     */
    var revealSelection: Any? = null
    /** The Free-mode pin band passed to the clamp, set by [updateLimits]. */
    var freeBand: MapRect? = null

    val offset: MapPoint get() = MapPoint(offsetX, offsetY)
    val viewportSize: MapSize get() = MapSize(viewportWidth, viewportHeight)
    /** The clamp's viewport: the measured card top when one is up, otherwise the full height. */
    val clampViewport: MapSize get() = MapSize(viewportWidth, openCardTopDp ?: viewportHeight)
    /**
     * Built fresh on every read, so it always reflects the latest updateLimits.
     */
    val limits: MapCameraMath.ScaleLimits get() =
        MapCameraMath.ScaleLimits(fitScale, minScale, maxScale, defaultFitScale)

    /** Current scale as a multiple of the default fit scale. */
    val relativeZoom: Double get() =
        if (defaultFitScale > 0) scale / defaultFitScale else 1.0

    /**
     * Projects with the live state; viewportSize stays zero until updateLimits has run.
     */
    fun screenPoint(mapPoint: MapPoint): MapPoint =
        MapCameraMath.screenPoint(mapPoint, scale, offset, rotation, viewportSize)

    fun mapPoint(screenPoint: MapPoint): MapPoint =
        MapCameraMath.mapPoint(screenPoint, scale, offset, rotation, viewportSize)

    /** Solve an offset that pins map point [p] under the screen anchor [a]. Defaults target the
     *  current scale and rotation. */
    fun solvedOffset(p: MapPoint, a: MapPoint, atScale: Double = scale,
                     atRotation: Double = rotation): MapPoint =
        MapCameraMath.solveOffset(p, a, atScale, atRotation, viewportSize)

    /** The viewport's four corners projected into map space. */
    fun visibleMapQuad(): OverviewQuad {
        // With zero scale or an empty viewport the projection is degenerate, so an all-zero quad
        // is returned.
        if (scale <= 0 || viewportWidth <= 0 || viewportHeight <= 0) {
            return OverviewQuad(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        }
        // Corners go in tl, tr, br, bl order so the quad stays a simple polygon under any
        // rotation.
        val tl = mapPoint(MapPoint(0.0, 0.0))
        val tr = mapPoint(MapPoint(viewportWidth, 0.0))
        val br = mapPoint(MapPoint(viewportWidth, viewportHeight))
        val bl = mapPoint(MapPoint(0.0, viewportHeight))
        return OverviewQuad(tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y)
    }

    /** Axis-aligned bounding box of the viewport's corners in map space. */
    fun visibleMapRect(): MapRect {
        if (scale <= 0 || viewportWidth <= 0 || viewportHeight <= 0) {
            return MapRect(0.0, 0.0, 0.0, 0.0)
        }
        // Corner order does not matter here, because only minima and maxima are taken; under
        // rotation the box covers more than the visible area.
        val px = listOf(
            mapPoint(MapPoint(0.0, 0.0)),
            mapPoint(MapPoint(viewportWidth, 0.0)),
            mapPoint(MapPoint(0.0, viewportHeight)),
            mapPoint(MapPoint(viewportWidth, viewportHeight)),
        )
        val minX = px.minOf { it.x }
        val minY = px.minOf { it.y }
        return MapRect(minX, minY, px.maxOf { it.x } - minX, px.maxOf { it.y } - minY)
    }

    /**
     * A non-null lineFit selects the line-based limits. limitBand defaults to band and feeds only
     * the scale limits, while freeBand always stores band for the clamp.
     */
    fun updateLimits(
        viewportW: Double, viewportH: Double, groundsRect: MapRect, lineFit: Double? = null,
        band: MapRect? = null, limitBand: MapRect? = band, topTileLevel: Int? = null,
        density: Double = 1.0, hasMapImage: Boolean = false,
    ) {
        viewportWidth = viewportW
        viewportHeight = viewportH
        freeBand = band
        val size = MapSize(viewportW, viewportH)
        val l = if (lineFit != null)
            MapCameraMath.lineScaleLimits(groundsRect, size, lineFit, limitBand, topTileLevel, density)
        else
            MapCameraMath.scaleLimits(groundsRect, size, limitBand, topTileLevel, density, hasMapImage)
        fitScale = l.fitScale
        minScale = l.minScale
        maxScale = l.maxScale
        defaultFitScale = l.defaultFitScale
    }

    /** Clamp a desired offset for the given scale against the clamp viewport and [freeBand].
     *  Without [widenTo], the reveal hold is used when it matches the target scale and rotation. */
    fun clampedOffset(
        raw: MapPoint, atScale: Double, groundsRect: MapRect,
        atRotation: Double = rotation, widenTo: MapPoint? = null,
    ): MapPoint {
        // An explicit widenTo wins; the stored hold applies only on exact Double equality of scale
        // and rotation, so it stops widening once the camera zooms or turns away. The full
        // viewportHeight is passed beside clampViewport, which a card can shorten.
        val hold = widenTo
            ?: revealOffset?.takeIf { it.scale == atScale && it.rotation == atRotation }?.offset
        return MapCameraMath.clampedOffset(
            raw, atScale, groundsRect, clampViewport, atRotation, viewportHeight, hold, freeBand,
        )
    }

    /** Bring [point] inside [band]. Free mode focuses it at the kept zoom until a locked mode sets
     *  [revealByCorrection]; after that only the offset shifts. Returns the transform to animate
     *  the camera with (null = already satisfied). */
    fun reveal(
        point: MapPoint, band: MapRect, groundsRect: MapRect, selection: Any? = null,
    ): MapCameraMath.Transform? {
        // A changed selection clears the latch, so its first reveal in Free mode focuses the point
        // again.
        if (selection != revealSelection) {
            revealSelection = selection
            revealByCorrection = false // a new selection starts unlatched
        }
        // Latching before the branch lets a locked mode's first reveal already take the
        // offset-only path.
        if (mode != MapLocationMode.Free) revealByCorrection = true // latch before deciding
        val transform = if (revealByCorrection) {
            // Zoom held; only the offset shifts.
            val z = scale.coerceIn(minScale, maxScale)
            MapCameraMath.Transform(z, offset)
        } else {
            MapCameraMath.focusTransform(
                MapRect(point.x, point.y, 0.0, 0.0), band, CameraZoom.Keep, scale,
                limits, groundsRect, clampViewport, rotation, viewportHeight, freeBand,
            )
        }
        // Both branches leave the point possibly outside the band; the correction below adds the
        // per-axis shift that is still needed.
        val s = transform.scale
        val off = transform.offset
        // Shift so the point lands inside the band on both axes.
        val p = MapCameraMath.screenPoint(point, s, off, rotation, viewportSize)
        // Example: with band minX 20 and maxX 300, a point at x 10 gives dx 10, and one at x 320
        // gives dx -20.
        val dx = when {
            p.x < band.minX -> band.minX - p.x
            p.x > band.maxX -> band.maxX - p.x
            else -> 0.0
        }
        val dyMap = if (p.y < band.minY) band.minY - p.y else if (p.y > band.maxY) band.maxY - p.y else 0.0
        // The screen-space correction is rotated into the map frame and subtracted from the
        // offset, the same convention pan uses.
        val d = MapCameraMath.rotate(MapPoint(dx, dyMap), -rotation)
        val raw = MapPoint(off.x - d.x, off.y - d.y)
        // Exact equality: null tells the caller nothing needs to animate.
        if (s == scale && raw == offset) return null
        // Record the hold only when the clamp would move the target.
        revealOffset = raw.takeIf {
            MapCameraMath.clampedOffset(
                it, s, groundsRect, clampViewport, rotation, viewportHeight, freeBand = freeBand,
            ) != it
        }?.let { RevealHold(it, s, rotation) }
        // A programmatic move disengages any lock.
        mode = MapLocationMode.Free
        return MapCameraMath.Transform(s, raw)
    }

    /** Instant set: limit the scale, clamp the offset, and store both. */
    fun setTransform(
        newScale: Double, rawOffset: MapPoint, groundsRect: MapRect,
        newRotation: Double = rotation, widenTo: MapPoint? = null,
    ) {
        // Example: with limits 0.5 and 4, a newScale of 6 becomes 4; if minScale exceeds maxScale,
        // minScale wins.
        val s = maxOf(minScale, minOf(maxScale, newScale))
        // The offset is clamped at the final scale and newRotation, so the stored pair is valid
        // together.
        val o = clampedOffset(rawOffset, s, groundsRect, newRotation, widenTo)
        scale = s
        rotation = newRotation
        offsetX = o.x
        offsetY = o.y
    }

    /** Instant zoom that pins [you] under [anchor] at [newScale]/[newRotation]; the offset is
     *  solved, not clamped. */
    fun setPinned(newScale: Double, newRotation: Double, you: MapPoint, anchor: MapPoint) {
        val s = maxOf(minScale, minOf(maxScale, newScale))
        // The solved offset is not clamped, so it can sit outside the clamp until a settle moves
        // it.
        val o = MapCameraMath.solveOffset(you, anchor, s, newRotation, viewportSize)
        scale = s
        rotation = newRotation
        offsetX = o.x
        offsetY = o.y
    }

    /** Spring to [targetScale] and the clamped [rawOffset]; each frame re-clamps the interpolated
     *  offset at the interpolated scale. */
    suspend fun animateTo(
        targetScale: Double,
        rawOffset: MapPoint,
        groundsRect: MapRect,
    ) {
        // Start values are captured once, because every frame overwrites scale and offset.
        val s0 = scale
        val x0 = offset.x
        val y0 = offset.y
        // Both endpoints are limited and clamped up front, so interpolation runs between two valid
        // states.
        val s1 = maxOf(minScale, minOf(maxScale, targetScale))
        val end = clampedOffset(rawOffset, s1, groundsRect)
        // One spring drives scale and both offset components together.
        fun frame(u: Double) {
            // With a damping ratio below 1 the spring progress u can pass 1 briefly, so s can
            // slightly overshoot s1 before it rests there.
            val s = s0 + (s1 - s0) * u
            // The interpolated offset is re-clamped at the interpolated scale, so each frame
            // respects the clamp for its own zoom.
            val o = clampedOffset(MapPoint(x0 + (end.x - x0) * u, y0 + (end.y - y0) * u),
                                  s, groundsRect)
            scale = s
            offsetX = o.x
            offsetY = o.y
        }
        springProgress { frame(it) }
    }

    /** End-of-gesture settle: animate to the clamp target if outside the clamp. */
    suspend fun settle(groundsRect: MapRect) {
        val from = offset
        val to = settleTarget(groundsRect)
        // Exact equality skips the spring when the offset is already at the clamp target.
        if (to == from) return
        // Settle frames interpolate only the offset in a straight line and do not re-clamp, since
        // both endpoints are fixed at the current scale.
        springProgress { applySettleFrame(from, to, it) }
    }

    /** The clamp target a settle animates to. */
    fun settleTarget(groundsRect: MapRect): MapPoint = clampedOffset(offset, scale, groundsRect)

    /** Position on the start→end line at progress [t]. */
    fun applySettleFrame(start: MapPoint, end: MapPoint, t: Double) {
        offsetX = start.x + (end.x - start.x) * t
        offsetY = start.y + (end.y - start.y) * t
    }

    /** Drives [onFrame] over progress 0→1 with a spring (damping 0.9, stiffness 400). */
    suspend fun springProgress(onFrame: (Double) -> Unit) {
        // A Float Animatable from 0 to 1 calls onFrame with its value on every animation frame.
        Animatable(0f).animateTo(1f, spring(0.9f, 400f)) { onFrame(value.toDouble()) }
    }

    /** Release fling: exponential decay along the velocity direction, rotated into the map frame.
     *  [velocityDpX]/[velocityDpY] are in dp/s; speeds below 40 are ignored. */
    suspend fun fling(velocityDpX: Double, velocityDpY: Double, groundsRect: MapRect) {
        val speed = hypot(velocityDpX, velocityDpY)
        // Below 40 dp/s the release counts as a stop, which also avoids dividing by a near-zero
        // speed.
        if (speed < 40.0) return
        // The unit direction is rotated by -rotation so the fling follows the finger on a rotated
        // map.
        val dir = MapCameraMath.rotate(MapPoint(velocityDpX / speed, velocityDpY / speed), -rotation)
        val decay = exponentialDecay<Float>()
        // The decay animates a scalar distance that starts at 0 with the release speed; each frame
        // applies only the distance gained since the previous frame.
        val anim = AnimationState(initialValue = 0f, initialVelocity = speed.toFloat())
        var prev = 0f
        anim.animateDecay(decay) {
            val delta = (value - prev).toDouble()
            prev = value
            // cancelAnimation ends the decay early once flingStep reports that both axes are
            // pinned.
            if (flingStep(dir, delta, groundsRect)) cancelAnimation()
        }
    }

    /** One decay frame of [fling]: step along [dir] by [delta] and clamp. Returns true when both
     *  axes were clamped, which ends the fling. */
    fun flingStep(dir: MapPoint, delta: Double, groundsRect: MapRect): Boolean {
        val now = offset
        // Subtracting matches pan, so content moves with the fling's direction.
        val raw = MapPoint(now.x - dir.x * delta, now.y - dir.y * delta)
        val c = clampedOffset(raw, scale, groundsRect)
        offsetX = c.x
        offsetY = c.y
        // Both axes must be clamped to stop, so a fling hitting one edge keeps sliding along it;
        // for example, when only x is clamped the fling continues in y.
        return c.x != raw.x && c.y != raw.y
    }

    /** Apply a screen-space pan. */
    fun pan(panDp: MapPoint, groundsRect: MapRect, widenTo: MapPoint? = null) {
        // Rotating by -rotation turns the screen drag into a map-space delta before setTransform
        // limits and clamps it.
        val mapDelta = MapCameraMath.rotate(panDp, -rotation)  // screen delta rotated into map space
        setTransform(scale, MapPoint(offsetX - mapDelta.x, offsetY - mapDelta.y), groundsRect,
                     widenTo = widenTo)
    }

    /** Whether the current offset already equals the clamp target. */
    fun insideClamp(groundsRect: MapRect): Boolean = settleTarget(groundsRect) == offset
}
