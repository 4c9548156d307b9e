// Stand-in for MapLibre's map view for running under Robolectric: the camera and its updates.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Projection
import kotlin.math.ln
import kotlin.math.min

/**
 * Unlike MapLibre's CameraPosition, this one holds no bearing, tilt or padding, so every camera in
 * this stub is north-up and flat.
 */
data class CameraPosition(val target: LatLng?, val zoom: Double)

fun interface CameraUpdate {
    fun getCameraPosition(maplibreMap: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng): CameraUpdate =
        CameraUpdate { CameraPosition(latLng, it.cameraPosition.zoom) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate =
        CameraUpdate { CameraPosition(latLng, zoom) }

    /** Centres the bounds and picks the largest zoom at which they fit inside the padded view. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate { map ->
        val world = Projection.worldSize(0.0, map.density)
        val west = Projection.mercatorX(bounds.longitudeWest)
        val east = Projection.mercatorX(bounds.longitudeEast)
        val north = Projection.mercatorY(bounds.latitudeNorth)
        val south = Projection.mercatorY(bounds.latitudeSouth)
        val width = (map.width - 2 * padding).coerceAtLeast(1)
        val height = (map.height - 2 * padding).coerceAtLeast(1)
        val spanX = ((east - west) * world).coerceAtLeast(1e-9)
        val spanY = ((south - north) * world).coerceAtLeast(1e-9)
        val zoom = min(ln(width / spanX), ln(height / spanY)) / ln(2.0)
        val center = LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2))
        CameraPosition(center, zoom)
    }
}
