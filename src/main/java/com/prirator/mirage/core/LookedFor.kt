/*
 * Converts server-side expiry times onto a caller-supplied millisecond clock and reports the
 * latest still-active expiry. All methods share the instance lock.
 */
package com.prirator.mirage.core

import java.time.Duration
import java.time.Instant

// "A mirage is looking for you": tracks, per place, until when this device is being looked for,
// expressed on the caller's clock.
class LookedFor {
    private val untilMonoMs: MutableMap<String, Long> = mutableMapOf()

    @Synchronized
    fun apply(placeId: String, sentAtMs: Long, expiresAt: Instant?, serverNow: Instant) {
        // No expiry: nothing to track
        if (expiresAt == null) return
        // Example: serverNow 12:00:00 and expiresAt 12:00:30 give 30000 ms; with sentAtMs 1000,
        // the local expiry is 31000.
        val remainingAtSendMs = Duration.between(serverNow, expiresAt).toMillis()
        // Expiry moved onto the caller's clock, counted from the send time
        val untilThisMono = sentAtMs + remainingAtSendMs
        // Keep the latest expiry per place
        val current = untilMonoMs[placeId] ?: Long.MIN_VALUE
        if (untilThisMono > current) untilMonoMs[placeId] = untilThisMono
    }

    @Synchronized
    fun until(nowMs: Long): Long? = untilMonoMs.values.filter { it > nowMs }.maxOrNull()

    @Synchronized
    fun clear() = untilMonoMs.clear()
}
