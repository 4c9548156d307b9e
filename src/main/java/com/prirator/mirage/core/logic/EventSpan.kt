/*
 * Immutable, serializable start and end pair used while an event is composed; withStart always
 * returns a new span and never changes this one.
 */
package com.prirator.mirage.core.logic

import java.io.Serializable
import java.time.Duration
import java.time.Instant

/**
 * A proposed start and end, while it is being composed.
 *
 * Moving the start to a point before the end keeps the end. Moving it to or past the end
 * keeps the length instead, shifting the end along with the start.
 */
data class EventSpan(
    val startsAt: Instant,
    val endsAt: Instant,
) : Serializable {
    fun withStart(start: Instant): EventSpan {
        if (start < endsAt) return copy(startsAt = start)
        // For example, a span from 20:00 to 23:00 moved to start at 23:30 keeps its three hours
        // and ends at 02:30.
        return EventSpan(start, start + Duration.between(startsAt, endsAt))
    }
}
