/*
 * Routes each location sample to one GroundsTracker per pack and keeps those trackers cached by
 * pack id between calls. record stores the sample as the latest, so recheck can replay it later
 * through the same private run loop. releaseHeld asks the trackers of packs no longer tracked to
 * give up their held exit. Events leave only through the caller's record callback, tagged with the
 * pack id, while Result gathers the packs that are inside, the first zone found and any exit
 * countdowns.
 */
package com.prirator.mirage.location

import com.prirator.mirage.core.ExitCheck
import com.prirator.mirage.core.GroundsTracker
import com.prirator.mirage.core.LocationSample
import com.prirator.mirage.core.TrackerStep
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.model.TraceKind
import com.prirator.mirage.core.model.Zone
import java.time.Instant

class GroundsRouter {
    /**
     * The sample that recheck replays, or null if there is none; record sets it and reset clears
     * it.
     */
    private var latest: LocationSample? = null
    /**
     * Entries stay here until reset, even after their pack drops out of the packs map, which is
     * how releaseHeld can still reach them. Insertion order fixes the order in which releaseHeld
     * visits them.
     */
    private val trackers: MutableMap<String, Entry> = LinkedHashMap()
    /**
     * Holds, per pack, the sample whose fix event was last recorded. It is compared by identity
     * and survives an Entry rebuild, whereas Entry.processed starts fresh on every rebuild.
     */
    private val fixed: MutableMap<String, LocationSample> = LinkedHashMap()

    /** Route a sample to every pack and remember it as the latest; events come out via [record] and the result carries the inside and exit-countdown handoffs for the owner. */
    fun record(
        sample: LocationSample, packs: Map<String, Pack>, lastEvent: (String) -> TraceEvent?,
        checkIn: Boolean = false, since: Map<String, Instant> = emptyMap(), lookedFor: Boolean = false,
        record: (TraceEvent, String) -> Unit,
    ): Result {
        latest = sample
        return run(sample, packs, lastEvent, checkIn, since, lookedFor, record)
    }

    /** Release the held exit of every tracker whose id is not in [tracked]; returns whether any event was emitted. */
    fun releaseHeld(tracked: Set<String>, record: (TraceEvent, String) -> Unit): Boolean {
        // Becomes true once any tracker hands back an event, even if later trackers return null.
        var opened = false
        for ((id, entry) in trackers) {
            if (id in tracked) continue
            val event = entry.tracker.releaseHeldExit()
            if (event != null) { record(event, id); opened = true }
        }
        return opened
    }

    /** Forget every tracker, remembered fix and the latest sample. */
    fun reset() {
        trackers.clear(); fixed.clear(); latest = null
    }

    /** Re-run the latest sample against the packs. Null before any sample. */
    fun recheck(packs: Map<String, Pack>, lastEvent: (String) -> TraceEvent?, since: Map<String, Instant> = emptyMap(), record: (TraceEvent, String) -> Unit): Result? =
        latest?.let { run(it, packs, lastEvent, false, since, false, record) }

    private fun run(
        sample: LocationSample, packs: Map<String, Pack>, lastEvent: (String) -> TraceEvent?,
        checkIn: Boolean, since: Map<String, Instant>, lookedFor: Boolean,
        record: (TraceEvent, String) -> Unit,
    ): Result {
        val inside = mutableSetOf<String>()
        val exits = mutableListOf<Pair<String, ExitCheck>>()
        var known: Zone? = null
        var urgent = false
        // Packs are visited in the map's order, so known ends up as the zone of the first inside
        // pack in that order.
        for ((id, pack) in packs) {
            // start-from-now anchor: a sample older than the pack's anchor is ignored for that pack.
            if (since[id]?.let { sample.at >= it } == false) continue
            val e = entry(id, pack, lastEvent)
            // a sample behind the tracker's newest is not stepped, but an established residency still counts.
            if (e.tracker.isBeforeNewest(sample.at)) {
                if (e.tracker.isInside()) { inside.add(id); if (known == null) known = e.tracker.getZone() }
                continue
            }
            // the same sample object is stepped only once per pack.
            if (e.processed !== sample) {
                e.processed = sample
                val step = e.tracker.step(sample, checkIn, lookedFor)
                val event = step.event; val countdown = step.exitCheck
                // A countdown is collected even when the step has no event or its fix is
                // suppressed below.
                if (countdown != null) exits.add(id to countdown)
                // a fix already emitted for this very sample is not emitted again.
                val redelivery = event?.kind == TraceKind.fix && fixed[id] === sample
                if (event != null && !redelivery) {
                    if (event.kind == TraceKind.fix) fixed[id] = sample
                    // urgent only rises for steps whose event was actually recorded, so a
                    // suppressed redelivery never makes the result urgent.
                    record(event, id); urgent = urgent || step.urgent
                }
            }
            // This is read after stepping, so it reflects the tracker's state with this sample
            // applied.
            if (e.tracker.isInside()) { inside.add(id); if (known == null) known = e.tracker.getZone() }
        }
        return Result(inside.isNotEmpty(), known, urgent, inside, exits)
    }

    /** Per-pack state, built fresh whenever its boundary or zones change. */
    private class Entry(val boundary: List<Coordinate>, val zones: List<Zone>, val tracker: GroundsTracker) {
        var processed: LocationSample? = null
    }

    private fun entry(id: String, pack: Pack, lastEvent: (String) -> TraceEvent?): Entry {
        // Only boundary and zones are compared, using list equality. A change to startsAt or
        // endsAt alone keeps the existing tracker.
        val existing = trackers[id]?.takeIf { it.boundary == pack.boundary && it.zones == pack.zones }
        if (existing != null) return existing
        val built = Entry(pack.boundary, pack.zones,
            GroundsTracker(pack.boundary, pack.startsAt, pack.endsAt, lastEvent(id), pack.zones))
        trackers[id] = built
        return built
    }

    /**
     * The outcome of routing one sample. [isOnGrounds] is "inside at least one pack". [zone] is the zone of the first pack found inside.
     * [urgent]/[inside]/[exits] carry the handoffs to the owner.
     */
    data class Result(
        val isOnGrounds: Boolean,
        val zone: Zone?,
        val urgent: Boolean = false,
        val inside: Set<String> = emptySet(),
        val exits: List<Pair<String, ExitCheck>> = emptyList(),
    )
}
