/*
 * Filters a rotation gesture so that small twists do nothing. sample is fed each angle increment,
 * and reset starts a new gesture.
 */
package com.prirator.mirage.ui.map

import kotlin.math.abs
import kotlin.math.sign

// About 10 degrees.
private const val TWIST_THRESHOLD_RAD = 0.17453292519943295

/**
 * One-way gate over a twist gesture's rotation. Passes nothing until the cumulative rotation
 * first exceeds ~10 deg, then emits only the excess so the view does not jump the threshold,
 * and passes every later increment straight through until [reset].
 */
internal class TwistGate {
    private var total = 0.0
    var twisting = false
        private set

    fun reset() {
        total = 0.0
        twisting = false
    }

    /** The rotation increment to apply (0 until the threshold is crossed, then the live angle). */
    fun sample(dAngle: Double): Double {
        if (twisting) return dAngle
        total += dAngle
        if (abs(total) <= TWIST_THRESHOLD_RAD) return 0.0
        twisting = true
        // Example: increments summing to 0.2 rad return about 0.0255 rad, the part past the
        // threshold, with the sign kept for either direction.
        return total - sign(total) * TWIST_THRESHOLD_RAD
    }
}
