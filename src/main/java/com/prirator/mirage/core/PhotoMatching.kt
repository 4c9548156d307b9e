/*
 * Resolves each photo to a zone, stage and playing set, or to no place at all. Trace events are
 * first turned into zone visits. Each photo is then checked against the festival window and placed
 * by its geotag, or by the visit covering its time. Its zone's stage and that stage's set at that
 * moment are then looked up.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.Stage
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.model.Zone

/** Matching logic. */
public object PhotoMatching {
    /**
     * Matches [items] against the pack and the trace. Resolves each photo's location: its own
     * [PhotoItem.coordinate] when present (and inside the grounds), otherwise the trace zone visit
     * it fell inside. Photos taken outside either the festival window or the grounds come back
     * untagged (best-effort `null` [PhotoMatch.place]), so you never throw a shot away.
     */
    public fun match(
        items: List<PhotoItem>,
        events: List<TraceEvent>,
        pack: Pack,
        schedule: Schedule,
    ): List<PhotoMatch> {
        // Computed once per call, so every photo without a coordinate searches the same visit
        // list.
        val visits = Visits.visits(events, pack.zones)
        val endsAt = pack.endsAt
        // The first entry wins when ids repeat.
        val zonesById = pack.zones.distinctBy { it.id }.associateBy { it.id }
        val stagesById = pack.stages.distinctBy { it.id }.associateBy { it.id }
        return items.map { item ->
            val inWindow =
                item.createdAt >= pack.startsAt && (endsAt == null || item.createdAt < endsAt)
            // The start is inclusive and the end exclusive, and a null endsAt leaves the window
            // open-ended.
            if (!inWindow) {
                return@map PhotoMatch(item, null)
            }

            val coordinate = item.coordinate
            val zone: Zone?
            val source: PlaceSource
            if (coordinate != null) {
                // A geotag off the grounds gives no place and never falls back to the trace.
                if (!Geometry.isOnGrounds(coordinate, pack.boundary)) {
                    return@map PhotoMatch(item, null)
                }
                zone = Geometry.zone(coordinate, pack.zones)
                source = PlaceSource.itemLocation
            } else {
                // If visit spans overlap, the first one covering the photo's time wins.
                val visit = visits.firstOrNull { it.span.contains(item.createdAt) }
                    ?: return@map PhotoMatch(item, null)
                zone = visit.zoneId?.let { zonesById[it] }
                source = PlaceSource.trace
            }

            val stage = zone?.stageId?.let { stagesById[it] }
            // A set matches only on the same stage and when its SetsWatched span contains the
            // photo time. A null span never matches.
            val set = stage?.let { st ->
                schedule.sets.firstOrNull { set ->
                    set.stageId == st.id &&
                        SetsWatched.span(set, schedule.sets, pack.days)?.contains(item.createdAt) == true
                }
            }

            PhotoMatch(item, PhotoPlace(zone = zone, stage = stage, set = set, source = source))
        }
    }
}
