/*
 * Turns a fixed set of zone polygons, keyed by id, into screen-space paths for drawing. The
 * rounded map-space paths are built lazily on the first call and again whenever the fit scale
 * differs, and are then reused for every id. Each call only maps one cached path through the
 * shared matrix into the shared scratch path. Callers must finish with a returned path before the
 * next call, since every call writes into the same object.
 */
package com.prirator.mirage.ui.map

import android.graphics.Matrix
import android.graphics.Path

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidPath

/**
 * Caches each zone polygon's map-space path, with its corners rounded via [roundedPolygonPath],
 * and on each call transforms the cached path to screen space with a reused [Matrix] into a
 * reused scratch path. The map-space paths are rebuilt only when the fit scale changes, since
 * the corner radius depends on it.
 */
internal class ZoneScreenPaths(private val polygons: Map<String, List<MapPoint>>) {
    /**
     * NaN never equals any value, so the very first call always builds the paths.
     */
    private var builtForFitScale: Double = Double.NaN
    private var mapPaths: Map<String, Path> = emptyMap()
    private val matrix = Matrix()
    private val scratch = androidx.compose.ui.graphics.Path()

    /**
     * The polygon's current screen-space path, or null if it has no usable (≥3-vertex)
     * geometry. [d] is the dp→px factor. The returned path is shared and overwritten by the
     * next call.
     */
    fun screenPath(id: String, fitScale: Double, scale: Double, offset: MapPoint, d: Float): androidx.compose.ui.graphics.Path? {
        if (fitScale != builtForFitScale) {
            // Gives a constant on-screen corner at fit: for fitScale 2, tol is 9 map units, which
            // is 18 after scaling.
            val tol = (18.0 / fitScale).toFloat() // festival-wide corner
            // Polygons with fewer than three vertices get no entry, so they and unknown ids yield
            // null below.
            mapPaths = polygons.filterValues { it.size >= 3 }
                .mapValues { (_, vs) -> roundedPolygonPath(vs.map { Offset(it.x.toFloat(), it.y.toFloat()) }, tol).asAndroidPath() }
            builtForFitScale = fitScale
        }
        // Map to screen: scale by scale·d, then translate by −offset·d, written into the
        // shared scratch path instead of allocating a new one.
        val local = mapPaths[id] ?: return null
        val k = (scale * d).toFloat()
        matrix.setScale(k, k)
        // Post-translation applies after the scale, so x maps to (x·scale − offset.x)·d; x=10,
        // scale=2, offset.x=5, d=3 gives 45.
        matrix.postTranslate((-offset.x * d).toFloat(), (-offset.y * d).toFloat())
        local.transform(matrix, scratch.asAndroidPath())
        return scratch
    }
}
