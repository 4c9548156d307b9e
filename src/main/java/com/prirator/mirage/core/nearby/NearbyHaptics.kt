/*
 * Maps nearness to a ping period, either by discrete tier or continuously by distance.
 */
package com.prirator.mirage.core.nearby

import kotlin.ranges.coerceIn

object NearbyHaptics {

    /** The ping period (seconds) for a tier: slower when far, quicker as you close in. */
    fun interval(step: NearbyStep): Double = when (step) {
        NearbyStep.Nearby -> 1.5
        NearbyStep.Close -> 0.70
        NearbyStep.RightHere -> 0.30
    }

    /**
     * The ping period (seconds) for a distance in metres: faster the nearer they are,
     * about every 1.5 s at 15 m out, easing linearly to every 0.25 s at 1 m. The
     * distance is clamped to 1–15 m so an implausible reading stays within that range.
     */
    fun interval(metres: Double): Double {
        val m = metres.coerceIn(1.0, 15.0)
        // 1.25 s spread over the 14 m range, so 8 m gives 0.25 + 7 × 1.25 / 14 = 0.875 s.
        return 0.25 + (m - 1.0) * 1.25 / 14.0
    }
}
