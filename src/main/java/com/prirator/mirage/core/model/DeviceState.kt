/*
 * Holds a nullable snapshot of battery, power, accuracy and location-permission readings, plus a
 * helper that turns a raw level/scale pair into a battery percent.
 */
package com.prirator.mirage.core.model

import kotlin.math.roundToInt

/** Device state snapshot. */
data class DeviceState(
    val battery: Int?,
    val charging: Boolean?,
    val lowPower: Boolean?,
    val accuracyMode: String?,
    val locationPermission: String?,
    val precise: Boolean?,
) {
    companion object {
        const val ACCURACY_MODE = "balanced"

        /** Percent from a level/scale reading, clamped to 0..100; null on invalid input. */
        fun percent(level: Int, scale: Int): Int? {
            // A zero scale would divide by zero, so it is rejected along with negative levels.
            if (level < 0 || scale <= 0) return null
            // Level 37 on scale 50 gives 74.0, which rounds to 74; a level above the scale is
            // clamped to 100.
            return ((level * 100.0) / scale).roundToInt().coerceIn(0, 100)
        }
    }
}
