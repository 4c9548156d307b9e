/*
 * Tracks which wake circles the user is inside and how far each exit has progressed. Every method
 * returns a new Regions and never mutates this one. An exit event either holds the circle or
 * confirms it at once. A usable fix outside starts a first-outside timer, and a later fix at least
 * the gap after it confirms the exit. A fix well inside a held circle, or an entry, cancels the
 * hold. Holds older than the hold time are reported by expired for the caller to confirm.
 */
package com.prirator.mirage.location

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.model.Coordinate

/**
 * The circles the user is believed to be inside, the instants their exits were held, and the
 * instants a fix first reported them outside.
 *
 * A held exit expires after [EXIT_HOLD_MS]. A usable fix at least [EXIT_CONFIRM_GAP_MS] after the
 * first fix outside confirms the exit.
 */
data class Regions(
    val inside: Set<String>,
    val holds: Map<String, Long> = emptyMap(),
    val firstOutside: Map<String, Long> = emptyMap(),
) {
    /** Hold exits of ids still inside, or confirm them at once when the service is not wanted. */
    fun exit(ids: Set<String>, serviceWanted: Boolean, nowMs: Long): Regions =
        if (serviceWanted) {
            // Only ids still inside and not already held get nowMs, so a repeated exit never
            // restarts a hold. For example, with inside {a,b}, holds {a:100}, ids {a,c} and now
            // 500, the set to add is empty and holds stay {a:100}.
            copy(holds = holds + (ids.intersect(inside) - holds.keys).associateWith { nowMs })
        } else {
            // Without the service the exit is final: the ids leave inside and lose any hold or
            // timer. Ids that were never inside change nothing.
            confirm(ids)
        }

    /** Mark the ids inside and drop their unfinished exit state. */
    fun enter(ids: Set<String>): Regions = Regions(inside + ids, holds - ids, firstOutside - ids)

    /** Release the ids and discard both unfinished audits for them. */
    fun confirm(ids: Set<String>): Regions =
        Regions(inside - ids, holds - ids, firstOutside - ids)
    /** Forget unfinished exit observations after re-entry. */
    fun cancel(ids: Set<String>): Regions = copy(holds = holds - ids, firstOutside = firstOutside - ids)

    /** Ids with a usable fix outside at least [EXIT_CONFIRM_GAP_MS] after their first one. */
    fun confirmedByFix(left: Set<String>, fixAtMs: Long): Set<String> =
        left.filter { firstOutside[it]?.let { t -> fixAtMs - t >= EXIT_CONFIRM_GAP_MS } == true }.toSet()

    /** Record a usable fix outside [left]: confirm the ids past the gap, hold and time the rest. */
    fun outsideFix(left: Set<String>, fixAtMs: Long): Regions {
        // An id with no firstOutside entry is never confirmed by this fix; it only starts its
        // timer below. With firstOutside {a:1000}, a fix at 21000 confirms a, since the gap is
        // exactly 20000, while a fix at 20999 does not.
        val confirmed = confirmedByFix(left, fixAtMs)
        val unconfirmed = left - confirmed
        // Confirmed ids drop out of all three collections. Unconfirmed ids get the fix time only
        // where no hold or timer exists yet, so earlier start times survive.
        return Regions(
            inside = inside - confirmed,
            holds = (holds - confirmed) + (unconfirmed - holds.keys).associateWith { fixAtMs },
            // Unfinished confirmations are first-occurrence timers, not rolling streaks.
            firstOutside = (firstOutside - confirmed) + (unconfirmed - firstOutside.keys).associateWith { fixAtMs },
        )
    }

    /**
     * The held ids whose circle fully contains a fix, accuracy included, taken after the hold began.
     */
    fun cancelledByFix(
        fix: Coordinate,
        accuracyM: Double,
        fixAtMs: Long,
        circles: Map<String, WakeCircle>,
    ): Set<String> = holds.filter { (id, leftAt) ->
        circles[id]?.let { circle ->
            fixAtMs > leftAt && Geometry.distance(fix, circle.center) + accuracyM <= circle.radiusM
        } ?: false
    }.keys

    /** The held entries held for at least [EXIT_HOLD_MS]. */
    fun expired(nowMs: Long): Set<String> =
        holds.filterValues { nowMs - it >= EXIT_HOLD_MS }.keys
}
