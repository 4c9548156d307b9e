// Stand-in for MapLibre's map view for running under Robolectric: Web-Mercator screen projection
// from the camera's target and zoom (512-dp tiles, like MapLibre's).
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(location: LatLng): PointF {
        val (cx, cy, world) = camera()
        return PointF(
            ((mercatorX(location.longitude) - cx) * world + map.width / 2.0).toFloat(),
            ((mercatorY(location.latitude) - cy) * world + map.height / 2.0).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val (cx, cy, world) = camera()
        return LatLng(
            latitude(cy + (point.y - map.height / 2.0) / world),
            longitude(cx + (point.x - map.width / 2.0) / world),
        )
    }

    fun getMetersPerPixelAtLatitude(latitude: Double): Double =
        cos(Math.toRadians(latitude)) * 2 * PI * EARTH_RADIUS / worldSize(map.cameraPosition.zoom, map.density)

    private fun camera(): Triple<Double, Double, Double> {
        val target = map.cameraPosition.target ?: LatLng()
        return Triple(mercatorX(target.longitude), mercatorY(target.latitude), worldSize(map.cameraPosition.zoom, map.density))
    }

    companion object {
        private const val EARTH_RADIUS = 6378137.0
        private const val MAX_LATITUDE = 85.05112878

        /** The world's width in pixels at a zoom. */
        fun worldSize(zoom: Double, density: Float): Double = 512.0 * 2.0.pow(zoom) * density

        /** Longitude to the unit square's x, 0 at -180°. */
        fun mercatorX(longitude: Double): Double = (longitude + 180.0) / 360.0

        /** Latitude to the unit square's y, 0 at the north edge. */
        fun mercatorY(latitude: Double): Double {
            val phi = Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
            return (1 - ln(tan(PI / 4 + phi / 2)) / PI) / 2
        }

        fun longitude(x: Double): Double = x * 360.0 - 180.0

        fun latitude(y: Double): Double = Math.toDegrees(atan(sinh(PI * (1 - 2 * y))))
    }
}
