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
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlin.math.abs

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

    /** Follows a docked card: the clamp viewport ends at the bottom of the band left above it. */
    fun refit(band: MapRect) {
        openCardTopDp = band.maxY
    }

    /** Whether the current offset already equals the clamp target. */
    fun insideClamp(groundsRect: MapRect): Boolean = settleTarget(groundsRect) == offset
}

// Ten degrees, in radians.
private const val TWIST_THRESHOLD_RAD: Double = 0.17453292519943295

/**
 * Composable that fills its space with a Box and turns size changes, camera commands and touch
 * gestures into calls on the shared MapCamera. In Free mode it writes the camera offset directly.
 * In Centred and Follow modes every change goes through pinnedCommit, so the centre point stays
 * under the anchor. Several LaunchedEffects rebuild the limits and reapply the transform when the
 * viewport, bands, card or mode change, and a per-frame loop drives heading follow and turning to
 * north.
 */
@Composable
internal fun MapGestureSurface(
    groundsRect: MapRect,
    camera: MapCamera,
    command: MapCameraCommand?,
    freeBand: (MapSize) -> MapRect,
    limitBand: (MapSize) -> MapRect,
    lineBand: ((MapSize) -> MapRect)? = null,
    centrePoint: () -> MapPoint?,
    headingState: State<HeadingReading?>,
    northAngleRadians: Double,
    active: Boolean,
    onTouchDown: () -> Unit,
    captureTapTarget: (MapPoint) -> MapTapTarget?,
    onSingleTap: (MapTapTarget) -> Unit,
    modifier: Modifier = Modifier,
    topTileLevel: Int? = null,
    hasMapImage: Boolean = false,
) {
    // Density converts pixel sizes and pointer positions into the dp units that the camera and the
    // bands work in.
    val density = LocalDensity.current.density
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets long-lived effects and the pointerInput block read the latest
    // parameters. Those blocks are not restarted on every recomposition, so otherwise they would
    // keep the values captured when they started.
    val currentGroundsRect = rememberUpdatedState(groundsRect)
    val currentFreeBand = rememberUpdatedState(freeBand)
    val currentLimitBand = rememberUpdatedState(limitBand)
    val currentLineBand = rememberUpdatedState(lineBand)
    val currentCommand = rememberUpdatedState(command)
    val currentCentrePoint = rememberUpdatedState(centrePoint)
    val currentNorthAngle = rememberUpdatedState(northAngleRadians)
    val currentOnTouchDown = rememberUpdatedState(onTouchDown)
    val currentCaptureTapTarget = rememberUpdatedState(captureTapTarget)
    val currentOnSingleTap = rememberUpdatedState(onSingleTap)
    val currentTopTileLevel = rememberUpdatedState(topTileLevel)
    val currentHasMapImage = rememberUpdatedState(hasMapImage)

    // Id of the last command that was actually run. recommit compares it with the current command,
    // so a command runs once rather than on every relayout.
    val lastExecutedCommandId = remember { mutableStateOf<String?>(null) }
    // At most one camera animation runs at a time. cancelJob clears this slot, and the band
    // watcher below skips reapplying the transform while its job is active.
    val activeMotionJob = remember { mutableStateOf<Job?>(null) }
    // A single tap's callback is held back for the double-tap timeout, so that a second tap can
    // cancel it.
    val pendingSingleTapJob = remember { mutableStateOf<Job?>(null) }
    val lastTapTimeMs = remember { mutableStateOf(0L) }
    val lastTapPoint = remember { mutableStateOf<MapPoint?>(null) }
    // northTurning is Compose state, so flipping it restarts the frame-loop effect that uses it as
    // a key.
    val northTurning = remember { mutableStateOf(false) }
    val lineFitHold = remember { LineFitHold() }

    fun cancelJob() {
        // The job is cancelled and then nulled, so later checks of activeMotionJob.value see that
        // no motion is running.
        activeMotionJob.value?.cancel()
        activeMotionJob.value = null
    }

    fun anchor(): MapPoint {
        // A pinned camera places the centre point at the middle of the free band for the current
        // viewport size.
        val band = currentFreeBand.value(camera.viewportSize)
        return MapPoint(band.midX, band.midY)
    }

    // The defaults keep the current scale and rotation, so callers pass only what changes. If
    // centrePoint gives null, pinning cannot hold: the camera drops to Free mode, any animation
    // and north turn stop, and the requested scale and rotation are not applied.
    fun pinnedCommit(target: Double = camera.scale, rotation: Double = camera.rotation) {
        val centre = currentCentrePoint.value()
        if (centre == null) {
            cancelJob()
            northTurning.value = false
            camera.mode = MapLocationMode.Free
            return
        }
        camera.setPinned(target, rotation, centre, anchor())
    }

    fun freeTurn(rotation: Double) {
        // Rotates about the viewport centre, for example (200, 400) in a 400×800 viewport. It
        // finds the map point now at that centre, then solves the offset that keeps that point
        // there under the new rotation, with scale unchanged.
        val centre = MapPoint(camera.viewportWidth / 2, camera.viewportHeight / 2)
        val mapCentre = camera.mapPoint(centre)
        val offset = camera.solvedOffset(mapCentre, centre, atRotation = rotation)
        camera.setTransform(
            newScale = camera.scale,
            rawOffset = offset,
            groundsRect = currentGroundsRect.value,
            newRotation = rotation,
        )
    }

    fun commitRotation(rotation: Double) {
        // Free mode pivots on the screen centre; pinned modes re-pin with the new rotation around
        // the anchor.
        if (camera.mode == MapLocationMode.Free) {
            freeTurn(rotation)
        } else {
            pinnedCommit(rotation = rotation)
        }
    }

    fun updateLimits(width: Double, height: Double, rect: MapRect) {
        val viewport = MapSize(width, height)
        // lineScale is computed only when a line band is supplied. It is the scale at which
        // lineContainFit fits the grounds rect into that band.
        camera.updateLimits(
            viewportW = width,
            viewportH = height,
            groundsRect = rect,
            lineFit = currentLineBand.value?.let { MapCameraMath.lineContainFit(rect, it(viewport), viewport).scale },
            band = currentFreeBand.value(viewport),
            limitBand = currentLimitBand.value(viewport),
            topTileLevel = currentTopTileLevel.value,
            density = density.toDouble(),
            hasMapImage = currentHasMapImage.value,
        )
    }

    fun executeCommand(command: MapCameraCommand) {
        // A viewport of 1 dp or less counts as not yet laid out. The command is ignored and its id
        // is not recorded, so recommit will try it again after layout.
        if (camera.viewportWidth <= 1.0 || camera.viewportHeight <= 1.0) return
        // The id is recorded before any branch can return, so a command that returns early still
        // counts as executed.
        lastExecutedCommandId.value = command.id
        val rect = currentGroundsRect.value
        updateLimits(camera.viewportWidth, camera.viewportHeight, rect)
        val band = currentFreeBand.value(camera.viewportSize)
        // In Centred or Follow mode, FitLine, Recenter and non-reveal Focus do not move the camera
        // to a target; they only re-pin.
        val pinned = camera.mode != MapLocationMode.Free
        val target: MapCameraMath.Transform

        when (command) {
            is MapCameraCommand.FitLine -> {
                // Without a line band, FitLine does nothing, and its id stays recorded.
                val fitBand = currentLineBand.value ?: return
                if (pinned) {
                    pinnedCommit()
                    return
                }
                target = MapCameraMath.lineFitTransform(
                    rect,
                    fitBand(camera.viewportSize),
                    camera.clampViewport,
                    camera.rotation,
                    camera.viewportHeight,
                    band,
                )
            }
            is MapCameraCommand.Locate -> {
                // Locate needs a known centre point; otherwise it returns without changing mode.
                // Repeated Locate commands cycle Free → Centred → Follow → Centred.
                if (currentCentrePoint.value() == null) return
                cancelJob()
                when (camera.mode) {
                    MapLocationMode.Free -> {
                        camera.mode = MapLocationMode.Centred
                        pinnedCommit()
                        // Entering Centred on a rotated map sets northTurning, which starts the
                        // frame loop that turns the map to north.
                        northTurning.value = camera.rotation != 0.0
                    }
                    MapLocationMode.Centred -> {
                        northTurning.value = false
                        camera.mode = MapLocationMode.Follow
                    }
                    MapLocationMode.Follow -> {
                        camera.mode = MapLocationMode.Centred
                        northTurning.value = camera.rotation != 0.0
                    }
                }
                return
            }
            is MapCameraCommand.NorthUp -> {
                cancelJob()
                // Leaving Follow for Centred means the frame loop no longer runs in Follow mode. A
                // north turn then starts unless the rotation is already zero.
                if (camera.mode == MapLocationMode.Follow) {
                    camera.mode = MapLocationMode.Centred
                }
                northTurning.value = camera.rotation != 0.0
                return
            }
            is MapCameraCommand.Recenter -> {
                if (pinned) {
                    pinnedCommit()
                    return
                }
                target = MapCameraMath.recenterTransform(
                    points = command.points,
                    friendAnchors = command.friendAnchors,
                    userPoint = command.userPoint,
                    band = band,
                    labelPadding = command.labelPadding,
                    limits = camera.limits,
                    groundsRect = rect,
                    clampViewport = camera.clampViewport,
                    rotation = camera.rotation,
                    viewportHeight = camera.viewportHeight,
                    freeBand = band,
                )
            }
            is MapCameraCommand.Focus -> {
                if (command.reveal) {
                    // If camera.reveal returns null, nothing happens. Otherwise the scale jumps at
                    // once and only the offset springs toward the reveal offset.
                    val reveal = camera.reveal(command.point, band, rect, command.selection) ?: return
                    cancelJob()
                    northTurning.value = false
                    camera.scale = reveal.scale
                    // The start offset is captured before launch, so every spring frame
                    // interpolates from the same origin.
                    val start = camera.offset
                    activeMotionJob.value = scope.launch {
                        camera.springProgress { progress ->
                            camera.applySettleFrame(start, reveal.offset, progress)
                        }
                    }
                    return
                } else {
                    if (pinned) {
                        pinnedCommit()
                        return
                    }
                    // A Focus point is passed in as a zero-size rect at that point.
                    target = MapCameraMath.focusTransform(
                        MapRect(command.point.x, command.point.y, 0.0, 0.0),
                        band,
                        command.zoom,
                        camera.scale,
                        camera.limits,
                        rect,
                        camera.clampViewport,
                        camera.rotation,
                        camera.viewportHeight,
                        band,
                    )
                }
            }
            is MapCameraCommand.Crew -> {
                // Crew always forces Free mode, even from a pinned mode, before computing its
                // target.
                cancelJob()
                northTurning.value = false
                camera.mode = MapLocationMode.Free
                target = MapCameraMath.crewTransform(
                    points = command.points,
                    crewAnchors = command.crewAnchors,
                    allAnchors = command.allAnchors,
                    userPoint = command.userPoint,
                    band = band,
                    labelPadding = command.labelPadding,
                    limits = camera.limits,
                    groundsRect = rect,
                    clampViewport = camera.clampViewport,
                    rotation = camera.rotation,
                    viewportHeight = camera.viewportHeight,
                    freeBand = band,
                    maxRelativeZoom = command.maxRelativeZoom,
                )
            }
        }

        // Shared tail for commands that produced a target. It stops earlier motion and any north
        // turn, then either animates or jumps to the target.
        cancelJob()
        northTurning.value = false
        if (command.animated) {
            // The target values are copied into locals for the launched coroutine.
            val targetScale = target.scale
            val targetOffset = target.offset
            activeMotionJob.value = scope.launch {
                camera.animateTo(targetScale, targetOffset, currentGroundsRect.value)
                lineFitHold.executed(command, camera.scale, camera.offset, camera.rotation)
            }
        } else {
            camera.setTransform(target.scale, target.offset, rect)
        }
        // Stores the command with the camera's scale, offset and rotation as read here; an
        // animated command stores them again once its animation ends. holds later compares the
        // camera against these values to tell whether it still sits at that fit.
        lineFitHold.executed(command, camera.scale, camera.offset, camera.rotation)
    }

    fun recommit() {
        // The current command runs if its id is new, or if it is a FitLine whose fit still holds,
        // so a relayout refits the line. Otherwise pinned modes re-pin, and Free mode reapplies
        // the current transform against the new limits and grounds rect.
        if (command != null && (
                lastExecutedCommandId.value != command.id ||
                    (command is MapCameraCommand.FitLine && lineFitHold.holds(camera.scale, camera.offset, camera.rotation))
                )
        ) {
            executeCommand(command)
        } else if (camera.mode != MapLocationMode.Free) {
            pinnedCommit()
        } else {
            camera.setTransform(
                newScale = camera.scale,
                rawOffset = camera.offset,
                groundsRect = currentGroundsRect.value,
            )
        }
    }

    // This reruns on a new command id, viewport size, grounds rect, tile level or image flag.
    // Limits are updated before recommit because the command math reads camera.limits and
    // clampViewport.
    LaunchedEffect(command?.id, camera.viewportWidth, camera.viewportHeight, groundsRect, topTileLevel, hasMapImage) {
        if (camera.viewportWidth <= 1.0 || camera.viewportHeight <= 1.0) return@LaunchedEffect
        updateLimits(camera.viewportWidth, camera.viewportHeight, groundsRect)
        recommit()
    }

    // Keying on fitsLine restarts the watcher only when lineBand changes between null and
    // non-null, not for every new lambda.
    val fitsLine = lineBand != null
    LaunchedEffect(fitsLine) {
        if (!fitsLine) return@LaunchedEffect
        // Emits the line band's rect whenever the band or the viewport size changes it;
        // distinctUntilChanged drops repeats.
        snapshotFlow { currentLineBand.value?.invoke(camera.viewportSize) }
            .distinctUntilChanged()
            .collect {
                // Refit while the camera still sits at the last line fit.
                val current = currentCommand.value
                // A refit happens only while the camera is unmoved since the last fit, so a band
                // change never overrides the user's own panning.
                if (current is MapCameraCommand.FitLine &&
                    lineFitHold.holds(camera.scale, camera.offset, camera.rotation)
                ) {
                    executeCommand(current)
                }
            }
    }

    // Runs for the whole composition. Any change to the free band or the limit band rebuilds the
    // limits.
    LaunchedEffect(Unit) {
        snapshotFlow {
            currentFreeBand.value(camera.viewportSize) to currentLimitBand.value(camera.viewportSize)
        }
            .distinctUntilChanged()
            .collect {
                if (camera.viewportWidth <= 1.0 || camera.viewportHeight <= 1.0) return@collect
                val rect = currentGroundsRect.value
                updateLimits(camera.viewportWidth, camera.viewportHeight, rect)
                // While an animation runs, the transform is left to that animation instead of
                // being snapped here.
                if (activeMotionJob.value?.isActive != true) {
                    camera.setTransform(camera.scale, camera.offset, rect)
                }
            }
    }

    // cardOpen changes only when openCardTopDp moves between null and non-null.
    val cardOpen = camera.openCardTopDp != null
    LaunchedEffect(cardOpen) {
        // Acts only when the card has closed and the viewport is laid out. It clears the reveal
        // offset, flag and selection first.
        if (cardOpen || camera.viewportWidth <= 1.0) return@LaunchedEffect
        camera.revealOffset = null
        camera.revealByCorrection = false
        camera.revealSelection = null
        // Pinned modes re-pin. In Free mode, if the camera is outside the clamp for the grounds
        // rect, it animates from the current scale and offset.
        if (camera.mode != MapLocationMode.Free) {
            pinnedCommit()
        } else if (!camera.insideClamp(currentGroundsRect.value)) {
            cancelJob()
            activeMotionJob.value = scope.launch {
                camera.animateTo(camera.scale, camera.offset, currentGroundsRect.value)
            }
        }
    }

    // While the mode is pinned, every change to the centre point, the free band or the viewport
    // size re-pins the camera.
    val pinnedMode = camera.mode != MapLocationMode.Free
    LaunchedEffect(pinnedMode) {
        if (!pinnedMode) return@LaunchedEffect
        snapshotFlow { Triple(currentCentrePoint.value(), currentFreeBand.value(camera.viewportSize), camera.viewportSize) }
            .collect {
                // The mode may already be Free, or the viewport degenerate, before this effect is
                // cancelled, so such emissions are skipped.
                if (camera.mode == MapLocationMode.Free ||
                    camera.viewportWidth <= 1.0 || camera.viewportHeight <= 1.0
                ) return@collect
                pinnedCommit()
            }
    }

    val following = camera.mode == MapLocationMode.Follow
    LaunchedEffect(following, northTurning.value, active) {
        // The frame loop runs only while active and either following or turning north. It restarts
        // whenever one of its keys changes.
        if (!active || (!following && !northTurning.value)) return@LaunchedEffect
        // The driver is seeded with the current heading's seq, or -1 when there is no reading.
        val loop = MapTurnDriver(headingState.value?.seq ?: -1L)
        while (true) {
            // One step runs per display frame. The loop ends only when the effect is cancelled by
            // a key change.
            withFrameNanos { frameTimestamp ->
                val wasTurningFrame = northTurning.value
                loop.frame(
                    now = frameTimestamp,
                    northTurning = wasTurningFrame,
                    mode = camera.mode,
                    reading = headingState.value,
                    rotation = camera.rotation,
                    northAngleRadians = currentNorthAngle.value,
                )?.let(::commitRotation)

                if (wasTurningFrame) {
                    // The north turn ends once the driver stops turning to north. Clearing the
                    // flag changes a key and restarts or stops this loop.
                    if (!loop.turningToNorth) northTurning.value = false
                } else if (camera.mode == MapLocationMode.Follow) {
                    // followWaiting is written only when it differs, which avoids needless state
                    // writes every frame.
                    if (camera.followWaiting != loop.followWaiting) {
                        camera.followWaiting = loop.followWaiting
                    }
                }
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { size ->
                val width = size.width.toDouble() / density
                val height = size.height.toDouble() / density
                // Degenerate sizes during layout are ignored, matching the 1 dp guard used
                // elsewhere.
                if (width <= 1.0 || height <= 1.0) return@onSizeChanged
                val rect = currentGroundsRect.value
                updateLimits(width, height, rect)
                recommit()
            }
            .pointerInput(density) {
                val touchSlopPx = viewConfiguration.touchSlop
                val doubleTapTimeoutMs = viewConfiguration.doubleTapTimeoutMillis
                // The double-tap distance is in dp and is compared against dp tap positions,
                // unlike touch slop, which stays in pixels.
                val doubleTapSlopDp = 44.0
                val d = density.toDouble()

                fun dp(value: Offset): MapPoint = MapPoint(value.x / d, value.y / d)

                awaitEachGesture {
                    // requireUnconsumed is false, so the surface sees touches that children
                    // already consumed. Any touch stops a running animation and fires onTouchDown.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    cancelJob()
                    currentOnTouchDown.value()

                    // panned becomes true after moving past the slop or once a second finger is
                    // down. twist accumulates rotation for the twist threshold.
                    var panned = false
                    var twisting = false
                    var twist = 0.0
                    var travel = Offset.Zero

                    while (true) {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.filter { it.pressed }

                        // The gesture ends when no pointer is pressed. The up change prefers the
                        // first finger and falls back to the first change.
                        if (pressed.isEmpty()) {
                            val upChange = event.changes.firstOrNull { it.id == down.id } ?: event.changes.first()
                            upChange.consume()
                            // Only a gesture that never panned counts as a tap.
                            if (!panned) {
                                val tapPoint = dp(upChange.position)
                                val previousPoint = lastTapPoint.value
                                val inTimeout = upChange.uptimeMillis - lastTapTimeMs.value <= doubleTapTimeoutMs
                                // For example, a prior tap at (100, 100) and a new one at (120,
                                // 130) are about 36 dp apart. That is within 44, so inside the
                                // timeout it is a double tap.
                                val samePlace = previousPoint != null &&
                                    hypot(tapPoint.x - previousPoint.x, tapPoint.y - previousPoint.y) <= doubleTapSlopDp

                                if (inTimeout && samePlace) {
                                    // Second tap: drop the pending single tap and zoom in around the tap.
                                    pendingSingleTapJob.value?.cancel()
                                    pendingSingleTapJob.value = null
                                    lastTapPoint.value = null
                                    lastTapTimeMs.value = 0L
                                    // A double tap doubles the scale. Free mode keeps the tapped
                                    // map point under the finger; pinned modes zoom around the
                                    // anchor.
                                    val zoomed = maxOf(camera.minScale, minOf(camera.maxScale, camera.scale * 2.0))
                                    if (camera.mode == MapLocationMode.Free) {
                                        val mapPoint = camera.mapPoint(tapPoint)
                                        camera.setTransform(
                                            zoomed,
                                            camera.solvedOffset(mapPoint, tapPoint, zoomed, camera.rotation),
                                            currentGroundsRect.value,
                                            camera.rotation,
                                        )
                                    } else {
                                        pinnedCommit(zoomed)
                                    }
                                } else {
                                    // The target is captured at tap time, so the delayed callback
                                    // uses what was under the finger even if the map moves during
                                    // the wait.
                                    val hit = currentCaptureTapTarget.value(tapPoint)
                                    lastTapPoint.value = tapPoint
                                    lastTapTimeMs.value = upChange.uptimeMillis
                                    pendingSingleTapJob.value = scope.launch {
                                        // If no second tap cancels it, the job clears itself after
                                        // the timeout and then delivers the hit; a null hit
                                        // delivers nothing.
                                        delay(doubleTapTimeoutMs)
                                        pendingSingleTapJob.value = null
                                        if (hit != null) currentOnSingleTap.value(hit)
                                    }
                                }
                            }
                            break
                        }

                        val zoom = event.calculateZoom()
                        val pan = event.calculatePan()
                        // calculateRotation gives degrees, which are converted to radians to match
                        // the camera rotation and the threshold.
                        val turn = Math.toRadians(event.calculateRotation().toDouble())

                        if (!panned) {
                            travel += pan
                            // Until panned, movement only accumulates and the event is skipped. A
                            // single finger must pass the slop; two fingers count as panned at
                            // once.
                            panned = pressed.size > 1 || travel.getDistance() > touchSlopPx
                            if (!panned) continue
                        }

                        // Rotation only starts once the fingers have twisted past the threshold.
                        twist += turn
                        // Once twisting starts, it stays on for the rest of the gesture. For
                        // example, with steps of 0.05 rad the sum reaches 0.2 on the fourth event,
                        // crossing about 0.1745, and that fourth step's turn is already applied.
                        if (!twisting && abs(twist) > TWIST_THRESHOLD_RAD) twisting = true

                        val scale = maxOf(camera.minScale, minOf(camera.maxScale, camera.scale * zoom))
                        val rotation = if (twisting) camera.rotation + turn else camera.rotation
                        if (camera.mode == MapLocationMode.Free) {
                            // The previous centroid is mapped to a map point, and the offset is
                            // solved so that this point lands at the current centroid. One step
                            // therefore combines pan, pinch and twist around the fingers.
                            val previousCentroid = event.calculateCentroid(useCurrent = false)
                            val centroid = event.calculateCentroid(useCurrent = true)
                            val mapPoint = camera.mapPoint(dp(previousCentroid))
                            camera.setTransform(
                                scale,
                                camera.solvedOffset(mapPoint, dp(centroid), scale, rotation),
                                currentGroundsRect.value,
                                rotation,
                            )
                        } else {
                            // Pinned modes ignore pan; only scale and rotation are passed on,
                            // around the anchor.
                            pinnedCommit(scale, rotation)
                        }
                        // Pressed changes are consumed so other pointer handlers do not act on the
                        // same movement.
                        pressed.forEach { it.consume() }
                    }
                }
            }
    )
}
