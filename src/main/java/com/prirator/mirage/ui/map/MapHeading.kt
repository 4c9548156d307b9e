/*
 * Judges compass readings and turns them into map values. seenSession latches the session of the
 * last valid reading, and hadValid then admits every reading of that session, so a later invalid
 * reading still draws at the unsure cone width. azimuthDeg and accuracyDeg read raw
 * rotation-vector sensor values.
 */
package com.prirator.mirage.ui.map

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Device-heading policy + math.
 */
object MapHeading {
    /** The self-reported worst error still treated as valid (degrees). */
    const val MAX_ACCURACY_DEG: Double = 30.0

    /** The beam cone never draws narrower than this (degrees). */
    const val MIN_CONE_HALF_DEG: Double = 32.0

    /** Cone half-width for a reading that is not valid or has no accuracy (degrees). */
    const val UNSURE_CONE_HALF_DEG: Double = 60.0

    const val STOP_DEG: Double = 0.25

    const val TAU_S: Double = 0.2

    const val FOLLOW_BAND_DEG: Double = 2.0

    /** Session value when there is no reading. */
    const val NO_SESSION: Long = -1L

    /**
     * True only when [r] is a true-north reading with a finite angle and, if an accuracy is
     * reported, one that is finite, non-negative and at most [MAX_ACCURACY_DEG]. Without an
     * accuracy the reading is valid unless it is flagged unreliable.
     */
    fun isValid(r: HeadingReading): Boolean {
        if (!r.angleDeg.isFinite() || !r.trueNorth) return false
        // When no accuracy is reported, validity depends on the unreliable flag alone.
        val acc = r.accuracyDeg ?: return !r.unreliable
        return acc.isFinite() && acc >= 0 && acc <= MAX_ACCURACY_DEG
    }

    /** Camera rotation for follow mode: the heading straight up, wrapped. */
    fun followRotation(headingDeg: Double, northAngleRadians: Double): Double =
        MapCameraMath.wrapAngle(-(northAngleRadians + headingDeg * PI / 180))

    /** Session latch: a valid reading records its session, no reading resets it. */
    fun seenSession(r: HeadingReading?, seen: Long): Long {
        // No reading resets the latch to -1, the same value as NO_SESSION.
        if (r == null) return -1
        return if (isValid(r)) r.session else seen
    }

    /** True while [r] belongs to the latched [seen] session. */
    fun hadValid(r: HeadingReading?, seen: Long): Boolean = r != null && r.session == seen

    /**
     * The beam cone's half-width from the latched reading. A valid reading paints as wide as its
     * self-reported accuracy demands (floored at [MIN_CONE_HALF_DEG]). Returns null when there is
     * no reading with a finite angle in the latched session.
     */
    fun coneHalfSpreadDeg(r: HeadingReading?, hadValid: Boolean): Double? {
        if (r == null || !hadValid || !r.angleDeg.isFinite()) return null
        if (!isValid(r)) return UNSURE_CONE_HALF_DEG
        val acc = r.accuracyDeg
        // MAX_ACCURACY_DEG (30) is below the 32 floor, so any accuracy that passes isValid yields
        // 32 here.
        return if (acc == null) UNSURE_CONE_HALF_DEG else max(MIN_CONE_HALF_DEG, acc)
    }

    /**
     * Device heading from the rotation-vector quaternion in [values] and the window
     * [displayRotation] (one of the Surface.ROTATION_* values, passed as a plain Int).
     * Returns degrees in [0, 360).
     */
    fun azimuthDeg(values: FloatArray, displayRotation: Int): Double {
        val x = values[0].toDouble()
        val y = values[1].toDouble()
        val z = values[2].toDouble()
        // Three-component vectors omit w, so it is rebuilt from the unit-norm constraint and
        // clamped at zero against rounding.
        val w = if (values.size >= 4) values[3].toDouble()
        else sqrt(max(0.0, 1 - x * x - y * y - z * z))

        val m00 = 1 - 2 * (y * y + z * z)
        val m01 = 2 * (x * y - z * w)
        val m10 = 2 * (x * y + z * w)
        val m11 = 1 - 2 * (x * x + z * z)

        // Axis remap for the window rotation (ROTATION_0, _90, _180, _270).
        val (axx, ayx) = when (displayRotation and 3) {
            // Masking with 3 keeps any input in 0..3; rotation 0 reads along the device y axis.
            0 -> 0.0 to 1.0
            1 -> 1.0 to 0.0
            2 -> 0.0 to -1.0
            else -> -1.0 to 0.0
        }

        // Rotates the chosen device axis by the matrix, and atan2(x, y) then gives its angle from
        // the world y axis toward x.
        val rxx = m00 * axx + m01 * ayx
        val ryx = m10 * axx + m11 * ayx
        val degrees = Math.toDegrees(atan2(rxx, ryx))
        // Shifts the signed result into [0, 360), so -90 becomes 270.
        return (degrees % 360 + 360) % 360
    }

    /** The rotation vector's reported accuracy in degrees, or null when not available. */
    fun accuracyDeg(values: FloatArray): Double? {
        // The accuracy estimate sits in the fifth value, when the sensor provides one.
        if (values.size < 5) return null
        val radians = values[4]
        // -1 marks an unavailable estimate.
        if (radians == -1f) return null
        return Math.toDegrees(radians.toDouble())
    }

    /** Wraps [deg] into (-180, 180]. */
    fun arc(deg: Double): Double {
        // Kotlin % keeps the sign of the dividend, so a first lands in (-360, 360). For example,
        // -190 becomes 170 and 350 becomes -10.
        var a = deg % 360
        if (a <= -180) a += 360
        return if (a > 180) a - 360 else a
    }
}
