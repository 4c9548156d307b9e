/*
 * A channel's only state is the turning flag: it is set when the arc first leaves the band and
 * cleared on arrival or clear(), so the band gates only the start of a turn.
 */
package com.prirator.mirage.ui.map

/**
 * One rotation channel easing a held angle toward a target. Angles radians.
 */
class MapTurn(private val bandDeg: Double) {
    var turning = false
        private set

    fun clear() { turning = false }

    /**
     * Advances toward the wrap-nearest [targetRad] from [heldRad]; null = no turn is needed.
     * A turn starts only once the arc leaves [bandDeg] and ends within 0.25° of the target.
     */
    fun step(targetRad: Double, heldRad: Double, dtS: Double): Double? {
        val arcDeg = MapHeading.arc(Math.toDegrees(targetRad - heldRad))
        if (!turning) {
            // With a zero band, only an exact match counts as settled, so any nonzero arc starts a
            // turn.
            if (kotlin.math.abs(arcDeg) <= bandDeg && (bandDeg != 0.0 || arcDeg == 0.0)) return null
            turning = true
        }
        // Each step covers 1 - e^(-dt/0.2) of the remaining wrap-nearest arc; at dt = 1/60 s that
        // is about 8%, so a 90° arc shrinks to roughly 83°.
        val next = heldRad + Math.toRadians(arcDeg) * (1.0 - kotlin.math.exp(-dtS / 0.2))
        if (kotlin.math.abs(MapHeading.arc(Math.toDegrees(targetRad - next))) <= 0.25) {
            turning = false
            // A zero-band channel lands exactly on its target.
            return if (bandDeg == 0.0) targetRad else MapCameraMath.wrapAngle(next)
        }
        return MapCameraMath.wrapAngle(next)
    }
}
