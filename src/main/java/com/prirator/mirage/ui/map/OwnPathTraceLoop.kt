/*
 * Runs a frame-driven clock that continues from the stored trace time and writes it back at a
 * throttled rate.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameNanos

/**
 * Advances the trace clock from its current value on every frame, publishing
 * at most 24 updates per second. Runs until cancelled.
 */
suspend fun runOwnPathTrace(traceTime: MutableFloatState) {
    // At 60 fps each frame adds about 0.0167 s, so a write happens every third frame (0.05 s ≥
    // 0.0417 s).
    val frameInterval = 1f / 24f
    val initialTime = traceTime.floatValue
    // -1 marks "no frame yet"; the first frame becomes time zero, so the clock resumes without a
    // jump.
    var t0 = -1L
    var lastPublished = initialTime
    while (true) {
        withFrameNanos { now ->
            if (t0 < 0) t0 = now
            val elapsed = now - t0
            // Nanoseconds over 1e9 give seconds; a negative difference is clamped to zero.
            val t = initialTime + (elapsed.coerceAtLeast(0L) / 1_000_000_000f)
            if (t - lastPublished >= frameInterval) {
                lastPublished = t
                traceTime.floatValue = t
            }
        }
    }
}
