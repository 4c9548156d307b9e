// Stand-in for MapLibre's map view for running under Robolectric: the map keeps its camera and style
// and answers queries through a Web-Mercator projection of that camera.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import kotlin.math.hypot

class UiSettings {
    var isRotateGesturesEnabled: Boolean = true
    var isTiltGesturesEnabled: Boolean = true
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set
    val projection = Projection(this)
    internal var style: Style? = null
        private set

    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    private val moveListeners = mutableListOf<OnCameraMoveListener>()

    internal val width: Int get() = view.width
    internal val height: Int get() = view.height
    internal val density: Float get() = view.resources.displayMetrics.density

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) {
        longClickListeners += listener
    }

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) {
        moveListeners += listener
    }

    /** Moves at once (nothing animates here), clamped to MapLibre's zoom range. */
    fun animateCamera(update: CameraUpdate) {
        val next = update.getCameraPosition(this) ?: return
        cameraPosition = next.copy(zoom = next.zoom.coerceIn(0.0, 25.5))
        // Listeners hear one onCameraMove per update here, whereas MapLibre calls them again and
        // again while the camera moves.
        moveListeners.toList().forEach { it.onCameraMove() }
        view.invalidate()
    }

    /** The style is never fetched: it starts with no layers and loads on the next main-looper turn. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        view.post {
            val loaded = Style(builder.uri)
            style = loaded
            callback.onStyleLoaded(loaded)
            view.invalidate()
        }
    }

    /** Point features of the named circle layers drawn under the screen point, top layer first. */
    fun queryRenderedFeatures(coordinates: PointF, vararg layerIds: String): List<Feature> {
        val current = style ?: return emptyList()
        // With no layer ids nothing matches in this stub, whereas MapLibre then queries every
        // rendered layer; only circle layers with GeoJSON point features are hit-tested here.
        return current.layers.asReversed()
            .filter { it.id in layerIds && it is CircleLayer }
            .flatMap { layer ->
                val source = current.getSourceAs<GeoJsonSource>((layer as CircleLayer).sourceId)
                val reach = (((layer.property("circle-radius") as? Number)?.toFloat() ?: 0f) +
                    ((layer.property("circle-stroke-width") as? Number)?.toFloat() ?: 0f)) * density
                source?.features.orEmpty().filter { feature ->
                    val point = feature.geometry() as? Point ?: return@filter false
                    val at = projection.toScreenLocation(LatLng(point.latitude(), point.longitude()))
                    hypot(at.x - coordinates.x, at.y - coordinates.y) <= reach
                }
            }
    }

    internal fun click(at: PointF): Boolean {
        val latLng = projection.fromScreenLocation(at)
        return clickListeners.toList().any { it.onMapClick(latLng) }
    }

    internal fun longClick(at: PointF): Boolean {
        val latLng = projection.fromScreenLocation(at)
        return longClickListeners.toList().any { it.onMapLongClick(latLng) }
    }
}
