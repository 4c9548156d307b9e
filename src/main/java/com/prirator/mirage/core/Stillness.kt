/*
 * Runs a small moving/still state machine over location fixes. While moving, fix seeds an anchor
 * and declares stillness once fixes have stayed in the anchor's place and radius long enough and
 * arm agrees. While still, fix only looks for a fix that breaks the anchor. motion and reset force
 * the machine back to moving, and every fix updates lastFixAt before anything else.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.model.Coordinate
import java.time.Duration
import java.time.Instant

/**
 * Tracks whether the phone is standing still. Fixes that stay within [STILL_RADIUS_M] of an
 * anchor in the same place for [STILL_AFTER_S] seconds make it still, provided the motion sensor
 * can be armed; a fix in another place, or farther from the anchor than both accuracies allow,
 * makes it moving again.
 */
class Stillness(private val hasMotionSensor: Boolean) {
    private class Anchor(val coordinate: Coordinate, val accuracyM: Double, val place: String?, val since: Instant)

    private var anchor: Anchor? = null
    /** The time of the previous fix. */
    private var lastFixAt: Instant? = null
    /**
     * Volatile so other threads read the latest value; only this class writes it.
     */
    @Volatile var state: Motion = Motion.Moving
        private set

    /**
     * One location fix, judged against what precedes it.
     *
     * @param place where the fix falls.
     * @param arm asked only once every other condition for stillness holds; stillness begins
     *   only if it returns true.
     */
    fun fix(
        coordinate: Coordinate,
        accuracyM: Double,
        place: String?,
        at: Instant,
        arm: () -> Boolean,
    ): MotionStep {
        // Whole seconds since the previous fix, or null for the first fix after construction or
        // reset.
        val deltaS = lastFixAt?.let { Duration.between(it, at).seconds }
        lastFixAt = at

        val anchor = anchor
        if (state == Motion.Still && anchor != null) {
            // Flags a gap of at least 480 s since the previous fix.
            val check = deltaS != null && deltaS >= 480L
            val driftM = Geometry.distance(anchor.coordinate, coordinate)
            val breakReason = when {
                place != anchor.place -> "check-in in another zone"
                // Place is compared by equality, so null against a named place also breaks. With
                // an anchor accuracy of 10 m and a fix accuracy of 12 m, drift beyond 22 m breaks.
                driftM > anchor.accuracyM + accuracyM -> "fix ${driftM.toInt()} m from the anchor"
                else -> null
            } ?: return MotionStep(imprecise = true, stayDeltaS = deltaS, checkIn = check)

            state = Motion.Moving
            // A fix worse than 30 m is not used as the new anchor, so the next fix seeds one
            // instead.
            this.anchor = if (accuracyM > 30.0) null else Anchor(coordinate, accuracyM, place, at)
            return MotionStep(Motion.Moving, breakReason, imprecise = true, stayDeltaS = deltaS, checkIn = check)
        }

        if (anchor != null && place == anchor.place &&
            Geometry.distance(anchor.coordinate, coordinate) <= STILL_RADIUS_M
        ) {
            // Timed from the anchor's since, which stays at the first fix of the stay. arm runs
            // last, so it is skipped without a motion sensor. If arm returns false, the anchor is
            // kept and the next fix tries again.
            if (Duration.between(anchor.since, at).seconds >= STILL_AFTER_S && hasMotionSensor && arm()) {
                state = Motion.Still
                return MotionStep(Motion.Still, "${Duration.between(anchor.since, at).seconds} s within $STILL_RADIUS_M m")
            }
            return MotionStep()
        }
        // A fix in another place, or beyond the radius, restarts the stay timer here.
        this.anchor = Anchor(coordinate, accuracyM, place, at)
        return MotionStep()
    }

    /**
     * Drops the anchor but keeps lastFixAt, and returns true only when it turned stillness into
     * moving.
     */
    fun motion(): Boolean {
        if (state != Motion.Still) return false
        state = Motion.Moving
        anchor = null
        return true
    }

    /** Back to moving with no anchor and no previous fix; returns whether the phone was still. */
    fun reset(): Boolean {
        val wasStill = state == Motion.Still
        state = Motion.Moving
        anchor = null
        lastFixAt = null
        return wasStill
    }

    companion object {
        const val STILL_RADIUS_M = 15.0
        const val STILL_AFTER_S = 120L
        const val CHECK_IN_S = 240L
    }
}
