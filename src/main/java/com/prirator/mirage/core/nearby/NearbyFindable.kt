/*
 * Decides from a friend's trace events alone whether they are still findable: it takes the single
 * newest event, requires an on-grounds fix inside the session window, then caps its freshness at
 * the session end.
 */
package com.prirator.mirage.core.nearby

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.model.TraceKind
import java.time.Duration
import java.time.Instant

object NearbyFindable {

    /** How long a location fix keeps its owner findable before it's treated as stale. */
    val FIX_MAX_AGE: Duration = Duration.ofMinutes(15)

    /**
     * Until when a friend stays findable, judged from their newest trace event (ties
     * broken by id). Only a fix on the grounds, taken within the session, counts; it
     * keeps them findable until [FIX_MAX_AGE] after it, or until the session's end if
     * that's sooner. Returns that instant while it is still after [now], otherwise null.
     */
    fun findableUntil(
        events: List<TraceEvent>,
        boundary: List<Coordinate>,
        startsAt: Instant,
        endsAt: Instant?,
        now: Instant,
    ): Instant? {
        // Equal timestamps go to the greater id, with a missing id compared as empty, so the pick
        // is deterministic; an empty list gives null.
        val newest = events.maxWithOrNull(
            compareBy<TraceEvent> { it.at }.thenBy { it.id.orEmpty() },
        ) ?: return null
        // Only the newest event is checked, so a later non-fix event hides an earlier valid fix.
        if (newest.kind != TraceKind.fix) return null
        val c = newest.coordinate ?: return null
        if (!Geometry.isOnGrounds(c, boundary)) return null
        if (newest.at < startsAt) return null
        if (endsAt != null && newest.at >= endsAt) return null
        var until = newest.at + FIX_MAX_AGE
        if (endsAt != null) until = minOf(until, endsAt)
        // For example, a fix at 10:00 with the session ending at 10:10 gives 10:10, returned at
        // 10:05 but null from 10:10 on.
        return if (now < until) until else null
    }
}
