/*
 * Flat and spherical helpers over lat/lon coordinates: polygon containment for zones and the
 * grounds boundary, great-circle distance, initial bearing, and an affine map from coordinates to
 * map pixels. Containment treats lon as x and lat as y, so polygons are flat in degree space, and
 * both zone and isOnGrounds reduce to contains.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.MapInfo
import com.prirator.mirage.core.model.Zone
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Geometry {
    // Point-in-polygon (ray casting); points on an edge or vertex count as inside
    fun contains(polygon: List<Coordinate>, p: Coordinate): Boolean {
        // Fewer than three vertices enclose no area, so the result is false even for a point lying
        // on them.
        if (polygon.size < 3) return false
        var inside = false
        // j trails i, starting at the last vertex, so the pairs (i, j) cover every edge including
        // the closing one.
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            if (isOnSegment(p, a, b)) return true
            // Only edges that straddle the point's latitude count; horizontal edges never pass,
            // which keeps the division on the next line from being by zero.
            if ((a.lat > p.lat) != (b.lat > p.lat)) {
                val xAtLat = a.lon + (p.lat - a.lat) * (b.lon - a.lon) / (b.lat - a.lat)
                // The ray runs east, so an odd number of crossings east of p means inside.
                if (p.lon < xAtLat) inside = !inside
            }
            j = i
        }
        return inside
    }

    private fun isOnSegment(p: Coordinate, a: Coordinate, b: Coordinate): Boolean {
        val cross = (b.lon - a.lon) * (p.lat - a.lat) - (b.lat - a.lat) * (p.lon - a.lon)
        // The zero test is exact, so only points exactly collinear in floating point count as on
        // the edge.
        if (cross != 0.0) return false
        return p.lon >= minOf(a.lon, b.lon) && p.lon <= maxOf(a.lon, b.lon)
            && p.lat >= minOf(a.lat, b.lat) && p.lat <= maxOf(a.lat, b.lat)
    }

    /**
     * With overlapping zones, the first one in list order wins.
     */
    fun zone(p: Coordinate, zones: List<Zone>): Zone? = zones.firstOrNull { contains(it.polygon, p) }

    fun isOnGrounds(p: Coordinate, boundary: List<Coordinate>): Boolean = contains(boundary, p)

    // Haversine distance in metres
    fun distance(a: Coordinate, b: Coordinate): Double {
        val lat1 = a.lat * PI / 180.0
        val lat2 = b.lat * PI / 180.0
        val dLat = lat2 - lat1
        val dLon = (b.lon - a.lon) * PI / 180.0
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        // Rounding can push sqrt(h) slightly above 1, which would make asin return NaN.
        val c = 2 * asin(minOf(1.0, sqrt(h)))
        return EARTH_RADIUS_M * c
    }

    // initial bearing (degrees)
    fun bearing(from: Coordinate, to: Coordinate): Double {
        val lat1 = from.lat * PI / 180.0
        val lat2 = to.lat * PI / 180.0
        val dLon = (to.lon - from.lon) * PI / 180.0
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        val deg = atan2(y, x) * 180.0 / PI
        // atan2 gives -180..180 degrees; for example, -90 becomes 270, so results fall in [0,
        // 360).
        return (deg + 360.0) % 360.0
    }

    fun pixel(map: MapInfo, c: Coordinate): Pair<Double, Double> {
        val a = map.affine
        // affine is read as a row-major 2x3 matrix of at least six entries.
        val x = a[0] * c.lon + a[1] * c.lat + a[2]
        val y = a[3] * c.lon + a[4] * c.lat + a[5]
        return x to y
    }

    const val EARTH_RADIUS_M = 6_371_008.8
}
