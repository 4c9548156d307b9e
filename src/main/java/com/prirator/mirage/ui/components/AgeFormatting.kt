/*
 * Picks a relative age label for friend rows and switches to FriendsFormatting's last-seen text
 * once the age counts as stale.
 */
package com.prirator.mirage.ui.components

import com.prirator.mirage.core.logic.FriendsFormatting
import java.time.Instant
import java.time.ZoneId

/** Live age label for friend rows. */
object AgeFormatting {
    const val REFRESH_INTERVAL_MS: Long = 10_000L

    fun isStale(seconds: Double): Boolean = FriendsFormatting.isStale(seconds)

    fun text(seconds: Double, now: Instant, zone: ZoneId): String =
        if (isStale(seconds)) FriendsFormatting.lastSeen(seconds, now, zone) else format(seconds)

    /**
     * Truncates to whole units, so 7,250 s gives "2 h" and 59.9 s gives "now". Negative ages are
     * clamped to zero and also give "now".
     */
    fun format(seconds: Double): String {
        val s = seconds.coerceAtLeast(0.0)
        return when {
            s < 60.0 -> "now"
            s < 3_600.0 -> "${(s / 60.0).toInt()} min"
            s < 86_400.0 -> "${(s / 3_600.0).toInt()} h"
            else -> "${(s / 86_400.0).toInt()} d"
        }
    }
}
