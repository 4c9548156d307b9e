/*
 * Splits sorted fix events into per-zone visits, then sums how long two visit lists were in the
 * same zone at once.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.model.TraceKind
import com.prirator.mirage.core.model.Zone
import java.time.Duration
import java.time.Instant

/** Seconds from [from] to [to], negative when [to] is earlier. */
fun seconds(from: Instant, to: Instant): Double = Duration.between(from, to).toNanos() / 1e9

object Visits {
    const val MAX_GAP_S = 900.0

    /**
     * Events at the same instant are ordered by id, with a null id sorting as an empty string, so
     * equal times still give a stable order.
     */
    fun sorted(e: List<TraceEvent>): List<TraceEvent> =
        e.sortedWith(compareBy<TraceEvent> { it.at }.thenBy { it.id ?: "" })

    fun visits(events: List<TraceEvent>, zones: List<Zone>): List<Visit> =
        visits(events) { Geometry.zone(it, zones)?.id }

    fun visits(events: List<TraceEvent>, zoneOf: (Coordinate) -> String?): List<Visit> {
        val result = mutableListOf<Visit>()
        var startedAt: Instant? = null
        var lastAt: Instant? = null
        var currentZone: String? = null

        fun close() {
            val start = startedAt
            val last = lastAt
            if (start != null && last != null) {
                result.add(Visit(currentZone, TimeSpan(start, last)))
            }
            startedAt = null
            lastAt = null
        }

        for (event in sorted(events)) {
            val coordinate = event.coordinate
            // Any non-fix event, or a fix without a coordinate, ends the current visit, and the
            // next fix starts a new one.
            if (event.kind != TraceKind.fix || coordinate == null) {
                close()
                continue
            }
            val zone = zoneOf(coordinate)
            val last = lastAt
            when {
                last == null || startedAt == null -> {
                    startedAt = event.at
                    lastAt = event.at
                    currentZone = zone
                }

                // Fixes more than 900 s apart never join: fixes at 0 s and 600 s then 2000 s close
                // [0s,600s] and start afresh.
                seconds(last, event.at) > MAX_GAP_S -> {
                    close()
                    startedAt = event.at
                    lastAt = event.at
                    currentZone = zone
                }

                zone == currentZone -> lastAt = event.at

                else -> {
                    // On a zone change, the old visit runs up to this fix's time rather than its
                    // last fix, so consecutive visits touch with no gap.
                    result.add(Visit(currentZone, TimeSpan(startedAt!!, event.at)))
                    startedAt = event.at
                    lastAt = event.at
                    currentZone = zone
                }
            }
        }
        // Flushes the visit still open after the last event; an empty input yields an empty list.
        close()
        return result
    }

    /** Seconds during which visits of [a] and [b] overlapped in the same zone. */
    fun secondsTogether(a: List<Visit>, b: List<Visit>): Double {
        var together = 0.0
        for (visitA in a) {
            // Visits outside any zone never count, even when both lists share such a span.
            val zone = visitA.zoneId ?: continue
            for (visitB in b) {
                if (visitB.zoneId == zone) {
                    // Every pair of same-zone visits adds its overlap, so the total sums across
                    // all matching pairs.
                    together += visitA.span.overlap(visitB.span)
                }
            }
        }
        return together
    }
}
