/*
 * Converts taps in a letterboxed box to image pixels and back, and fits a
 * pixel-to-longitude/latitude Affine from control points. imagePixel and shownPoint share one fit
 * scale and centring offset, so a point maps back to where it started. pixelToWorld picks the
 * solver by point count and uses only the first three points when given more. Both solvers return
 * null for degenerate points.
 */
package com.prirator.mirage.ui.events.owner

import com.prirator.mirage.data.ControlPoint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min

// Image-pixel to world mapping: three tapped on-image points with their world coordinates
// determine an exact affine; two use a similarity (uniform scale and rotation) solution;
// fewer give no mapping.
internal object MapAlign {
    /**
     * Multiplied by cos(latitude) below to give metres per degree of longitude.
     */
    private const val METERS_PER_DEGREE = 111_195.08023353292

    // Map a tap (in the laid-out box) to image pixels, undoing the ContentScale.Fit
    // letterboxing. Null when the tap landed in the bars instead of on the map.
    fun imagePixel(tapX: Double, tapY: Double, boxW: Double, boxH: Double, imageW: Double, imageH: Double): Pair<Double, Double>? {
        // Example: a 400x300 box and an 800x400 image give scale 0.5, so the image shows as
        // 400x200 with 50 px bars above and below, and a tap at (200, 50) maps to pixel (400, 0).
        val scale = min(boxW / imageW, boxH / imageH)
        val x = (tapX - (boxW - imageW * scale) / 2) / scale
        val y = (tapY - (boxH - imageH * scale) / 2) / scale
        return if (x < 0 || y < 0 || x > imageW || y > imageH) null else x to y
    }

    // Where image point (x, y) sits in the laid-out box (inverse of imagePixel).
    fun shownPoint(x: Double, y: Double, boxW: Double, boxH: Double, imageW: Double, imageH: Double): Pair<Double, Double> {
        val scale = min(boxW / imageW, boxH / imageH)
        return ((boxW - imageW * scale) / 2 + x * scale) to ((boxH - imageH * scale) / 2 + y * scale)
    }

    fun pixelToWorld(points: List<ControlPoint>): Affine? =
        if (points.size >= 3) exact(points[0], points[1], points[2]) else if (points.size == 2) similarity(points[0], points[1]) else null

    private fun exact(p: ControlPoint, q: ControlPoint, r: ControlPoint): Affine? {
        // The determinant is zero when the three pixel points are collinear or repeated, and then
        // no unique affine exists.
        val det = p.x * (q.y - r.y) - p.y * (q.x - r.x) + (q.x * r.y - r.x * q.y)
        if (abs(det) < 1e-9) return null
        // Both solves use the same det, one for longitude (a, b, tx) and one for latitude (c, d,
        // ty).
        val (a, b, tx) = affineSolve(p, q, r, det, p.lon, q.lon, r.lon)
        val (c, d, ty) = affineSolve(p, q, r, det, p.lat, q.lat, r.lat)
        return Affine(a, b, tx, c, d, ty)
    }

    // Cramer's rule for the coefficients mapping the three pixel points to values vp, vq, vr.
    private fun affineSolve(
        p: ControlPoint, q: ControlPoint, r: ControlPoint, det: Double,
        vp: Double, vq: Double, vr: Double,
    ): Triple<Double, Double, Double> {
        val a = (vp * (q.y - r.y) - p.y * (vq - vr) + (r.y * vq - q.y * vr)) / det
        val b = (p.x * (vq - vr) - (q.x - r.x) * vp + (q.x * vr - r.x * vq)) / det
        val tx = (p.x * (q.y * vr - r.y * vq) - p.y * (q.x * vr - r.x * vq) + vp * (q.x * r.y - r.x * q.y)) / det
        return Triple(a, b, tx)
    }

    private fun similarity(p: ControlPoint, q: ControlPoint): Affine? {
        // Measuring at p's latitude puts east and north offsets in the same unit, metres.
        val ones = METERS_PER_DEGREE * cos(p.lat * PI / 180)
        val dpx = q.x - p.x
        val dpy = -(q.y - p.y) // up is higher latitude
        val dE = (q.lon - p.lon) * ones
        val dN = (q.lat - p.lat) * METERS_PER_DEGREE
        val den = dpx * dpx + dpy * dpy
        // Two points on the same pixel give no scale or rotation.
        if (den == 0.0) return null
        // u and v are the scale times the cosine and sine of the rotation from pixel offsets to
        // metres, found as (dE + i·dN) / (dpx + i·dpy).
        val u = (dE * dpx + dN * dpy) / den
        val v = (dN * dpx - dE * dpy) / den
        val a = u / ones
        val b = v / ones
        val c = v / METERS_PER_DEGREE
        // d is negated because pixel y grows downward, and the translations make p map exactly to
        // its own longitude and latitude.
        val d = -u / METERS_PER_DEGREE
        return Affine(a, b, p.lon - a * p.x - b * p.y, c, d, p.lat - c * p.x - d * p.y)
    }
}
