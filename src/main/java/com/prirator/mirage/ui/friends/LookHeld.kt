package com.prirator.mirage.ui.friends

import java.time.Instant

/**
 * A held look session: its id, the baseline instant and a deadline in
 * milliseconds.
 */
data class LookHeld(val sessionId: String, val baselineAt: Instant, val deadlineMs: Long)
