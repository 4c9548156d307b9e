/*
 * Maps points through a 2x3 affine matrix, and inverse builds the matrix that undoes apply.
 */
package com.prirator.mirage.ui.events.owner

/** A 2x3 affine transform: X = a·x + b·y + c, Y = d·x + e·y + f. */
data class Affine(
    val a: Double, val b: Double, val c: Double,
    val d: Double, val e: Double, val f: Double,
) {
    fun apply(x: Double, y: Double): Pair<Double, Double> =
        Pair(a * x + b * y + c, d * x + e * y + f)

    /** The inverse transform, or null when this one is singular. */
    fun inverse(): Affine? {
        val det = a * e - b * d
        if (det == 0.0) return null
        val ia = e / det; val ib = -b / det
        val ic = -d / det; val id = a / det
        // The new translation is the inverted linear part applied to (c, f), negated; for a=e=2
        // and c=4, ia is 0.5, the new c is -2, and (24,0) maps back to (10,0).
        return Affine(ia, ib, -(ia * c + ib * f), ic, id, -(c * ic + f * id))
    }
}
