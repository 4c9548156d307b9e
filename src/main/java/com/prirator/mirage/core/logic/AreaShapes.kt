/*
 * Turns a hand-drawn outline into the polygon it commits as, and builds preset circles. drawn runs
 * close to drop repeated samples and any repeated closing point, then runs two rounds of smooth.
 * circle places points by bearing around a centre on the sphere. Every ring is implicitly closed,
 * so its last point is never a copy of its first.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.Coordinate
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pure geometry for the "draw your own area" flow — smoothing a closed outline
 * into a polygon and generating a preset circle.
 */
object AreaShapes {
    /** Default number of points in a generated circle. */
    const val CIRCLE_POINTS = 64

    /** Drop sample points equal to their predecessor, then strip trailing points that repeat the first one. */
    fun close(line: List<Coordinate>): List<Coordinate> {
        val deduped = ArrayList<Coordinate>(line.size)
        for (c in line) if (deduped.lastOrNull() != c) deduped.add(c)
        // Trailing repeats of the first point are removed because the ring wraps implicitly, so
        // A,B,C,A becomes A,B,C. The size > 1 guard keeps a lone point.
        while (deduped.size > 1 && deduped.last() == deduped.first()) deduped.removeAt(deduped.lastIndex)
        return deduped
    }

    /** Chaikin corner-cutting: each pass blends every edge 25/75, rounding the outline's corners. */
    fun smooth(ring: List<Coordinate>, rounds: Int = 2): List<Coordinate> {
        var pts = ring
        repeat(rounds) {
            // Fewer than three points cannot form a ring, so they are returned unsmoothed. Each
            // round doubles the count, so 4 points become 16 after two rounds.
            if (pts.size < 3) return pts
            val next = ArrayList<Coordinate>(pts.size shl 1)
            for (i in pts.indices) {
                val a = pts[i]
                // The modulo wraps the last point back to the first, so the closing edge is cut
                // too.
                val b = pts[(i + 1) % pts.size]
                next.add(Coordinate(a.lat * 0.75 + b.lat * 0.25, a.lon * 0.75 + b.lon * 0.25))
                next.add(Coordinate(a.lat * 0.25 + b.lat * 0.75, a.lon * 0.25 + b.lon * 0.75))
            }
            pts = next
        }
        return pts
    }

    /** The closed-and-smoothed polygon a drawn line commits as. */
    fun drawn(line: List<Coordinate>): List<Coordinate> = smooth(close(line))

    /** A circle of [radiusM] metres around [center], as a closed polygon of [points] points. */
    fun circle(center: Coordinate, radiusM: Double, points: Int = CIRCLE_POINTS): List<Coordinate> {
        // Angular distance of the radius on the sphere (mean Earth radius in metres); bearings walk the circle.
        val angular = radiusM / 6371008.8
        val lat1 = center.lat * Math.PI / 180.0
        val lon1 = center.lon * Math.PI / 180.0
        return List(points) { i ->
            val bearing = 2.0 * Math.PI * i / points
            // This is the great-circle destination formula: the point reached by travelling the
            // angular distance from the centre along this bearing.
            val lat2 = asin(sin(lat1) * cos(angular) + cos(lat1) * sin(angular) * cos(bearing))
            val lon2 = lon1 + atan2(
                sin(bearing) * sin(angular) * cos(lat1),
                cos(angular) - sin(lat1) * sin(lat2),
            )
            Coordinate(
                lat = lat2 * 180.0 / Math.PI,
                lon = (lon2 * 180.0 / Math.PI + 540.0) % 360.0 - 180.0, // normalise to [-180, 180)
            )
        }
    }
}
