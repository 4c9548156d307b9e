/*
 * Builds and samples the animated trace drawn over the map: a list of point segments is flattened
 * once into a polyline with filleted corners and a cumulative arc length per vertex.
 * traceCrestCentre turns elapsed time into a fraction along the whole trace for each crest, for
 * example 10 s gives about 0.2 for crest 0 and 0.7 for crest 1. walkCrest turns that fraction and
 * a screen-pixel half-width into an arc-length window, and walk emits the window to a
 * TracePathSink in screen space. A vertex flagged as a segment start adds no length and breaks the
 * drawn line.
 */
package com.prirator.mirage.ui.map

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.min
import kotlin.ranges.coerceIn

// Crest circuits per second, linear in elapsed time.
const val TRACE_CREST_CYCLES_PER_SEC: Float = 0.22f

const val TRACE_CREST_COUNT = 2

const val TRACE_CREST_HALF_DP = 32f

// Rounded corners: cut this fraction from the shorter adjacent edge and fillet with a quadratic
// Bézier between the cut points.
const val TRACE_CORNER_FRACTION = 0.4

// Fillets flatten to about 10 degrees per chord.
private const val TRACE_CORNER_STEP_RAD = 0.17453292519943295

/** The [TRACE_CREST_COUNT] crest centres, evenly spaced, advancing as [elapsedSec] grows. */
fun traceCrestCentre(elapsedSec: Float, crest: Int): Float =
    (elapsedSec * TRACE_CREST_CYCLES_PER_SEC + crest / TRACE_CREST_COUNT.toFloat()) % 1f

/**
 * Geometry cache with precomputed path arc-length.
 *
 * The trace segments are flattened once into vertices with rounded corners, and the cumulative
 * arc length of each vertex is stored so any arc-length window can be walked to a
 * [TracePathSink] without rebuilding the polyline.
 *
 * Vertices go into growable primitive float arrays, and the arc length is held as cumulative
 * values for exact walks to any arc-length.
 *
 * [walkCrest] emits a window of the trace around a moving crest position.
 */
internal class TraceGeometry(segments: List<List<MapPoint>>) {
    /**
     * Parallel arrays indexed by vertex; only the first size entries are meaningful, the rest is
     * spare capacity.
     */
    private var xs = FloatArray(64)
    private var ys = FloatArray(64)
    private var startsSegment = BooleanArray(64)
    var size = 0
        private set

    init {
        for (seg in segments) addRoundedSegment(seg)
    }

    /**
     * Must stay after the first init block: Kotlin runs initializers in textual order, so size is
     * final here, and above it this would allocate an empty array.
     */
    private val cumulative = DoubleArray(size)

    init {
        var acc = 0.0
        for (i in 1 until size) {
            // A segment-start vertex repeats the previous total, so the jump between segments adds
            // no length, and cumulative[0] stays 0. Example: (0,0),(3,4) then a new segment
            // (9,9),(9,12) give 0, 5, 5, 8.
            if (!startsSegment[i]) acc += hypot((xs[i] - xs[i - 1]).toDouble(), (ys[i] - ys[i - 1]).toDouble())
            cumulative[i] = acc
        }
    }

    /** Total arc length. */
    val totalLength = if (size > 0) cumulative[size - 1] else 0.0

    fun x(i: Int) = xs[i]
    fun y(i: Int) = ys[i]
    fun isSegmentStart(i: Int) = startsSegment[i]

    /** Largest index with [cumulative] value <= [dist]. */
    fun lastIndexAtOrBefore(dist: Double): Int {
        var lo = 0
        var hi = size - 1
        while (lo < hi) {
            // Rounds mid up so that lo = mid always moves forward and the loop ends. With
            // cumulative 0, 5, 5, 8 and dist 5 it returns 2, the last of the ties.
            val mid = (lo + hi + 1) ushr 1
            if (cumulative[mid] <= dist) lo = mid else hi = mid - 1
        }
        return lo
    }

    /** Append a vertex; grow the arrays if needed. */
    private fun add(x: Double, y: Double, segmentStart: Boolean) {
        if (size == xs.size) {
            // Doubles capacity; the arrays start at 64, so size is never 0 here.
            xs = xs.copyOf(size shl 1)
            ys = ys.copyOf(size shl 1)
            startsSegment = startsSegment.copyOf(size shl 1)
        }
        xs[size] = x.toFloat()
        ys[size] = y.toFloat()
        startsSegment[size] = segmentStart
        size++
    }

    /**
     * Append [segment], dropping near-duplicate points and replacing each interior corner with a
     * quadratic Bézier fillet between cut points on its two edges.
     */
    private fun addRoundedSegment(segment: List<MapPoint>) {
        // Drop points that coincide with the previous one.
        val seg = ArrayList<MapPoint>(segment.size)
        // Keeps a point only if it lies more than 1e-6 from the last kept point, which also keeps
        // inLen and outLen nonzero for the unit vectors below.
        for (p in segment) if (seg.lastOrNull()?.let { hypot(p.x - it.x, p.y - it.y) > 1e-6 } != false) seg.add(p)
        // A segment that collapses to fewer than two points adds no vertices at all.
        if (seg.size < 2) return
        add(seg[0].x, seg[0].y, segmentStart = true)
        for (i in 1 until seg.size - 1) {
            val a = seg[i - 1]; val b = seg[i]; val c = seg[i + 1]
            val inLen = hypot(b.x - a.x, b.y - a.y)
            val outLen = hypot(c.x - b.x, c.y - b.y)
            val ux = (b.x - a.x) / inLen; val uy = (b.y - a.y) / inLen
            val vx = (c.x - b.x) / outLen; val vy = (c.y - b.y) / outLen
            // Turn angle between the incoming and outgoing directions: 0 for straight on, pi for a
            // full reversal.
            val angle = Math.atan2(abs(ux * vy - uy * vx), ux * vx + uy * vy)
            // Example: edges of 10 and 5 give a cut of 2 on each side of b; two fillets sharing an
            // edge use at most 0.8 of it, so they never overlap.
            val cut = min(inLen, outLen) * TRACE_CORNER_FRACTION
            val x1 = b.x - ux * cut; val y1 = b.y - uy * cut
            val x2 = b.x + vx * cut; val y2 = b.y + vy * cut
            add(x1, y1, segmentStart = false)
            // About 10 degrees per chord.
            val steps = ceil(angle / TRACE_CORNER_STEP_RAD).toInt()
            // Only interior curve points: a 45 degree turn gives 5 steps and 4 points between the
            // cut points, while a straight run gives none.
            for (k in 1 until steps) {
                val t = k.toDouble() / steps; val s = 1 - t
                add(
                    s * s * x1 + 2 * s * t * b.x + t * t * x2,
                    s * s * y1 + 2 * s * t * b.y + t * t * y2,
                    segmentStart = false,
                )
            }
            add(x2, y2, segmentStart = false)
        }
        // The final point is always appended, including for two-point segments with no corners.
        add(seg.last().x, seg.last().y, segmentStart = false)
    }

    /**
     * Visit vertices whose arc length is in (`fromDist`, `toDist`), emitting
     * [TracePathSink.moveTo]/[TracePathSink.lineTo] mapped through `(k, tx, ty)` to
     * screen pixels. Returns the number of edges visited.
     */
    fun walk(fromDist: Double, toDist: Double, k: Float, tx: Float, ty: Float, sink: TracePathSink): Int {
        if (size < 2 || toDist <= fromDist) return 0
        var n = 0
        var dash = false
        // Starts at the first edge that ends after fromDist; the loop stops once an edge begins at
        // or past toDist.
        var i = lastIndexAtOrBefore(fromDist) + 1
        while (i < size && cumulative[i - 1] < toDist) {
            n++
            if (startsSegment[i]) {
                // Crossing into a new segment ends the current dash, so the next drawn edge opens
                // with moveTo instead of joining across the gap.
                dash = false
                i++
                continue
            }
            val segLen = cumulative[i] - cumulative[i - 1]
            // A zero-length edge would divide by zero, so it is skipped but still counted.
            if (segLen <= 0.0) {
                i++
                continue
            }
            val x0 = xs[i - 1]
            val y0 = ys[i - 1]
            val dx = xs[i] - x0
            val dy = ys[i] - y0
            if (!dash) {
                // Fraction of this edge where the window starts: for an edge spanning 10 to 20 and
                // fromDist 12 it is 0.2. It clamps to 0 on later edges.
                val a = ((fromDist - cumulative[i - 1]) / segLen).coerceIn(0.0, 1.0).toFloat()
                sink.moveTo(
                    k * (x0 + a * dx) + tx,
                    k * (y0 + a * dy) + ty,
                )
                dash = true
            }
            // Clamped to 1 on edges wholly inside the window, so only the last edge is cut short
            // at toDist.
            val b = ((toDist - cumulative[i - 1]) / segLen).coerceIn(0.0, 1.0).toFloat()
            sink.lineTo(k * (x0 + b * dx) + tx, k * (y0 + b * dy) + ty)
            i++
        }
        return n
    }

    /**
     * Emit a window of [halfPx] screen pixels (clipped to path ends) on either side of
     * arc-length `centre * totalLength`. Returns the number of edges visited.
     */
    fun walkCrest(centre: Float, halfPx: Float, k: Float, tx: Float, ty: Float, sink: TracePathSink): Int {
        val mid = totalLength * centre
        // Converts screen pixels to source units: at k = 2, a 32 px half-width covers 16 units of
        // arc length.
        val half = halfPx / k
        return walk(
            fromDist = (mid - half).coerceAtLeast(0.0),
            toDist = (mid + half).coerceAtMost(totalLength),
            k = k,
            tx = tx,
            ty = ty,
            sink = sink,
        )
    }
}
