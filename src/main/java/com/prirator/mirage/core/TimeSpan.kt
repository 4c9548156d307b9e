/*
 * Models a half-open time interval, measuring its length and the seconds it shares with another
 * interval, with negative results clamped to zero.
 */
package com.prirator.mirage.core

import java.time.Instant
import kotlin.math.max

/**
 * Time range [start, end).
 */
data class TimeSpan(val start: Instant, val end: Instant) {
    /** Seconds in the span, never negative. */
    val duration: Double get() = max(0.0, seconds(start, end))

    /** start <= t < end. A reversed span contains nothing, never throws. */
    fun contains(t: Instant): Boolean = t >= start && t < end

    /** Seconds two spans share; disjoint spans share 0 seconds. */
    fun overlap(o: TimeSpan): Double {
        // Latest start and earliest end bound the shared part; for [0s,10s) and [5s,20s) that
        // gives 5 s, and disjoint spans give e before s, clamped to 0.
        val s = maxOf(start, o.start)
        val e = minOf(end, o.end)
        return max(0.0, seconds(s, e))
    }
}
