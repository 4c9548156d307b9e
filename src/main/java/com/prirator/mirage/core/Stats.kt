/*
 * Derives the headline festival numbers from trace events, visits and watched sets. compute sorts
 * the events once with Visits.sorted and hands them to walked for distance and to the day
 * counters. Set counts and music time come from the watched list alone. Attended days use
 * published days when there are any, and otherwise fall back to calendarDaysOnGrounds with the
 * boundary and time zone.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.logic.ScheduleFormatters
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalDay
import com.prirator.mirage.core.model.SetKind
import com.prirator.mirage.core.model.Stage
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.model.TraceKind

/** Festival statistics computed from the stored trace history. */
object Stats {
    fun compute(
        events: List<TraceEvent>,
        visits: List<Visit>,
        watched: List<WatchedSet>,
        stages: List<Stage>,
        days: List<FestivalDay>,
        boundary: List<Coordinate>,
        timeZone: String,
    ): FestivalStats {
        val seen = watched.filter { it.watched }
        val sorted = Visits.sorted(events)
        val distance = walked(sorted)
        // Visits without a zone are dropped. A stage counts as visited when its zone appears, so
        // stages sharing one zone count together.
        val visitedZones = visits.mapNotNull { it.zoneId }.toSet()
        val stagesVisited = stages.count { it.zoneId in visitedZones }
        // Any fix counts here, with or without a coordinate and wherever it lies.
        val onPlacesAt = sorted.filter { it.kind == TraceKind.fix }.map { it.at }
        // With days published, count the festival days holding a fix; otherwise count the
        // calendar days with a fix on the grounds.
        val attendedDays = if (days.isNotEmpty()) {
            // A day counts once, however many fixes fall in its span. boundary and timeZone go
            // unused on this path.
            days.count { day -> TimeSpan(day.startsAt, day.endsAt).let { s -> onPlacesAt.any { s.contains(it) } } }
        } else {
            calendarDaysOnGrounds(sorted.filter { it.kind == TraceKind.fix }, boundary, timeZone)
        }
        // Only watched music sets contribute, and their seconds are the zone time from
        // SetsWatched, not the set lengths.
        val musicSeconds = seen.filter { it.set.kind == SetKind.music }.sumOf { it.seconds }
        return FestivalStats(seen.size, musicSeconds, distance, stagesVisited, attendedDays)
    }

    /**
     * Distance travelled over [sorted] events, from fixes with a position only. Any other event,
     * or a gap of more than 900 s between fixes, starts afresh; a step no longer than the two
     * fixes' accuracies together is not counted.
     */
    fun walked(sorted: List<TraceEvent>): Double {
        var metres = 0.0
        var last: TraceEvent? = null
        // last is the position distances are measured from, and it moves only when a step counts.
        // lastFix is the previous usable fix and drives the 900 s gap test.
        var lastFix: TraceEvent? = null
        for (event in sorted) {
            val coord = event.coordinate
            if (event.kind == TraceKind.fix && coord != null) {
                val prev = last?.coordinate
                val contiguous = lastFix != null &&
                    prev != null &&
                    seconds(lastFix.at, event.at) <= 900.0
                if (contiguous) {
                    val d = Geometry.distance(prev!!, coord)
                    val tol = (last?.accuracyM ?: 0.0) + (event.accuracyM ?: 0.0)
                    // A small step leaves last in place, so drift adds up. With accuracies of 10 m
                    // and 8 m, a 12 m step is skipped, but a later fix 25 m from last counts all
                    // 25 m.
                    if (d > tol) { metres += d; last = event }
                } else {
                    // After a gap or a break, the fix only seeds a new start and adds no distance.
                    last = event
                }
                lastFix = event
            } else {
                // A non-fix event, or a fix without a coordinate, breaks the chain.
                last = null
                lastFix = null
            }
        }
        return metres
    }

    /** Distinct calendar days, in the festival's time zone, with a fix inside [boundary]. */
    fun calendarDaysOnGrounds(fixes: List<TraceEvent>, boundary: List<Coordinate>, timeZone: String): Int {
        val zone = ScheduleFormatters.zoneId(timeZone)
        return fixes.mapNotNull { event ->
            val at = event.coordinate
            if (at == null || !Geometry.contains(boundary, at)) {
                null
            } else {
                // Dates are local to the festival's zone, so fixes at 23:30 and 00:30 there count
                // as two days.
                event.at.atZone(zone).toLocalDate()
            }
        }.toSet().size
    }
}
