/*
 * Holds a decision string with its Instant and sinceFirstS; the companion constants give the
 * decision values.
 */
package com.prirator.mirage.core

import java.time.Instant

data class ExitCheck(
    val decision: String,
    val at: Instant,
    val sinceFirstS: Long,
) {
    companion object {
        const val HELD = "held"

        const val WAITING = "waiting"

        const val CONFIRMED = "confirmed"
    }
}
