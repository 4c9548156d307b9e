/*
 * Pure helpers for the nearby protocol: one finds the next festival end after a given instant, the
 * other compares two per-day key maps by content rather than by array identity.
 */
package com.prirator.mirage.nearby

import java.time.Instant
import java.time.LocalDate

/** Pure rules of the nearby protocol: none of these touch a radio, so they run in plain JVM tests. */
object NearbyRules {
    /** The earliest end still after [now], or null if every end has passed. */
    fun nextEnd(ends: Map<String, Instant>, now: Instant): Instant? =
        ends.values.filter { it > now }.minOrNull()

    /** True if both maps hold the same days with byte-for-byte equal keys. */
    fun sameKeys(a: Map<LocalDate, ByteArray>, b: Map<LocalDate, ByteArray>): Boolean {
        // Different days means different keys, whatever the bytes.
        if (a.keys != b.keys) return false
        // contentEquals compares the bytes; plain equals on arrays would compare references.
        return a.all { (date, key) -> key.contentEquals(b[date]) }
    }
}
