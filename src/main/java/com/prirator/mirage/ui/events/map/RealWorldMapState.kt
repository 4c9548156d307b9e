/*
 * Bridges a MapLibre map to Compose: the map sits in snapshot state, and each query reads its
 * current projection or camera to place a Coordinate on screen, find the Coordinate under an
 * Offset, or give the scale and centre. Every query returns null while map is unset, so callers
 * must treat that as not ready.
 */
package com.prirator.mirage.ui.events.map

import android.graphics.PointF

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

import com.prirator.mirage.core.model.Coordinate

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Holds the live map so callers on the Compose side can read the camera and
 * convert between map coordinates and screen offsets.
 */
class RealWorldMapState {
    /**
     * Being snapshot state, a composable that reads this recomposes when the map is attached or
     * cleared.
     */
    internal var map: MapLibreMap? by mutableStateOf(null)

    /**
     * A counter that composables tracking the viewport can read, so they
     * recompose when it changes.
     */
    var cameraTick by mutableIntStateOf(0)
        /**
         * Only this module can advance the tick; outside code can read it but not set it.
         */
        internal set

    /** A map coordinate → a screen offset, or `null` before the map is ready. */
    fun toScreen(c: Coordinate): Offset? {
        // The projection is fetched anew on every call, so results follow the camera's current
        // position.
        val projection = map?.projection ?: return null
        val point = projection.toScreenLocation(LatLng(c.lat, c.lon)) ?: return null
        return Offset(point.x, point.y)
    }

    /** A screen offset → the map coordinate under it, or `null` before the map is ready. */
    fun toCoordinate(offset: Offset): Coordinate? {
        val projection = map?.projection ?: return null
        val position = projection.fromScreenLocation(PointF(offset.x, offset.y)) ?: return null
        return Coordinate(position.latitude, position.longitude)
    }

    /**
     * The ground scale at a latitude, in metres per pixel, or `null` before
     * the map is ready.
     */
    fun metersPerPixel(lat: Double): Double? =
        map?.projection?.getMetersPerPixelAtLatitude(lat)

    /** The camera's target, or `null` before the map is ready. */
    val center: Coordinate?
        get() {
            val target = map?.cameraPosition?.target ?: return null
            return Coordinate(target.latitude, target.longitude)
        }
}
