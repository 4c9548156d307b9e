/*
 * Builds sixteen suffixes of the own path in map space once, then reprojects them to screen with
 * one scale-and-translate matrix, only when scale, offset or density change. crestPath reuses the
 * k, tx and ty stored by screenPaths, so screenPaths must run first for the crest to line up with
 * the bands; until then it uses k 1 and no translation.
 */
package com.prirator.mirage.ui.map

import android.graphics.Matrix
import android.graphics.Path

import androidx.compose.ui.graphics.asAndroidPath

import kotlin.math.hypot

private const val bandCount = 16

/**
 * Own-path geometry bound to one fit: [geometry]'s polylines walked once into map space, then
 * projected to screen per affine.
 */
internal class OwnScreenPath(segments: List<List<MapPoint>>) {
    private val geometry = TraceGeometry(segments)
    val hasPath = geometry.totalLength > 0

    // 16 bands, each running from its start fraction of the total length to the end of the path.
    private val mapBands = List(bandCount) { i -> Path().also { path ->
        geometry.walk(geometry.totalLength * i / bandCount, geometry.totalLength, 1f, 0f, 0f,
            NativePathSink(path))
    } }
    // Screen-space copies of the bands, refilled on every projection change.
    private val screenBands = List(bandCount) { androidx.compose.ui.graphics.Path() }
    private val matrix = Matrix()
    // Crest walks write straight into one reused path through a reused sink.
    private val crest = Path()
    private val crestSink = NativePathSink(crest)
    // Cached projection, keyed on the affine and the logical px factor.
    private var lastScale = Double.NaN
    private var lastX = Double.NaN
    private var lastY = Double.NaN
    private var lastD = Float.NaN
    private var k = 1f
    private var tx = 0f
    private var ty = 0f

    // Screen position of the path's start, updated on each projection change.
    var originX = 0f
        private set
    var originY = 0f
        private set

    private val startX = if (geometry.size > 0) geometry.x(0) else 0f
    private val startY = if (geometry.size > 0) geometry.y(0) else 0f
    // Unit direction from the path's start to its end; (1, 0) when they coincide.
    val flowX: Float
    val flowY: Float

    init {
        val last = geometry.size - 1
        val dx = if (last > 0) geometry.x(last) - startX else 0f
        val dy = if (last > 0) geometry.y(last) - startY else 0f
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        flowX = if (len > 0f) dx / len else 1f
        flowY = if (len > 0f) dy / len else 0f
    }

    /** The 16 affine-projected band paths; [d] = logical px. */
    fun screenPaths(scale: Double, offset: MapPoint, d: Float): List<androidx.compose.ui.graphics.Path> {
        // Exact equality works as the cache key because an unchanged camera passes identical
        // values; the initial NaN fields never compare equal, so the first call always builds.
        if (scale == lastScale && offset.x == lastX && offset.y == lastY && d == lastD)
            return screenBands
        // One scale + translate matrix per projection, applied to every band.
        k = (scale * d).toFloat()
        tx = (-offset.x * d).toFloat()
        ty = (-offset.y * d).toFloat()
        matrix.setScale(k, k)
        matrix.postTranslate(tx, ty)
        for (i in 0 until bandCount) {
            mapBands[i].transform(matrix, screenBands[i].asAndroidPath())
        }
        // Uses the same factors as the matrix, so the origin sits exactly on the projected first
        // point.
        originX = startX * k + tx; originY = startY * k + ty
        lastScale = scale; lastX = offset.x; lastY = offset.y; lastD = d
        return screenBands
    }

    /** One partial walk around [centre] in screen space; null when nothing was drawn. */
    fun crestPath(centre: Float, halfPx: Float): Path? {
        // Rewind empties the previous crest but keeps its storage, so the same Path object is
        // returned each call and the next call overwrites it.
        crest.rewind()
        geometry.walkCrest(centre, halfPx, k, tx, ty, crestSink)
        return if (crest.isEmpty()) null else crest
    }
}

/** Writes the walked points straight into an android Path. */
private class NativePathSink(private val path: Path) : TracePathSink {
    override fun moveTo(x: Float, y: Float) = path.moveTo(x, y)
    override fun lineTo(x: Float, y: Float) = path.lineTo(x, y)
}
