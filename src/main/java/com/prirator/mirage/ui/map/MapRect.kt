/*
 * Axis-aligned rectangle stored as an origin plus a size, with derived edges and midpoints used to
 * grow, shrink, hit-test and measure overlap in canvas points.
 */
package com.prirator.mirage.ui.map

/** Axis-aligned bounding rect in canvas points. */
data class MapRect(val x: Double, val y: Double, val width: Double, val height: Double) {
    val minX: Double get() = x
    val minY: Double get() = y
    val maxX: Double get() = x + width
    val maxY: Double get() = y + height
    val midX: Double get() = x + width * 0.5
    val midY: Double get() = y + height * 0.5

    /**
     * Positive insets shrink both sides: width 100 with dx 10 becomes 80. Large insets can give a
     * negative size.
     */
    fun insetBy(dx: Double, dy: Double): MapRect =
        MapRect(x + dx, y + dy, width - 2 * dx, height - 2 * dy)

    fun union(other: MapRect): MapRect {
        val newMinX = minOf(minX, other.minX)
        val newMinY = minOf(minY, other.minY)
        val newMaxX = maxOf(maxX, other.maxX)
        val newMaxY = maxOf(maxY, other.maxY)
        return MapRect(newMinX, newMinY, newMaxX - newMinX, newMaxY - newMinY)
    }

    /**
     * Edges count as inside, so a point on maxX is contained.
     */
    fun contains(p: MapPoint): Boolean = p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY

    /**
     * (0,0,10,10) and (5,5,10,10) overlap 5×5 = 25. Rects that only touch give 0.
     */
    fun intersectionArea(other: MapRect): Double {
        val ix = minOf(maxX, other.maxX) - maxOf(minX, other.minX)
        val iy = minOf(maxY, other.maxY) - maxOf(minY, other.minY)
        return if (ix > 0.0 && iy > 0.0) ix * iy else 0.0
    }
}
