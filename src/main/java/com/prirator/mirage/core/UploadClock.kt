/*
 * Decides whether queued coordinates may be sent now; callers must call started when a batch
 * begins, because shouldSend never records the time itself.
 */
package com.prirator.mirage.core

import java.time.Duration
import java.time.Instant

/**
 * Pacing for coordinate uploads: flush at most once every [BATCH_S] seconds,
 * except urgent moments.
 */
class UploadClock {
    private var lastBatch: Instant? = null

    fun shouldSend(now: Instant, urgent: Boolean, queued: Boolean): Boolean {
        if (!queued) return false
        if (urgent) return true
        val last = lastBatch ?: return true
        // Whole seconds are compared, so 29.9 s after the last batch still counts as 29 and waits.
        return Duration.between(last, now).seconds >= BATCH_S
    }

    fun started(now: Instant) {
        lastBatch = now
    }

    companion object {
        const val BATCH_S = 30L
    }
}
