/*
 * Turns location samples into fix events and confirmed departures into exit events, gated by a
 * date window and a grounds boundary polygon. step is the single decision path: it drops
 * reduced-accuracy, out-of-window and out-of-order samples, accepts coarse fixes only as same-zone
 * beats, holds the first off-grounds fix as a pending exit, and thins on-grounds fixes by distance
 * and time. The last recorded point, newest timestamp, inside flag, zone and held exit persist
 * across calls. They are seeded from the last stored event, so a new tracker resumes from it. No
 * locking is done.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.model.TraceKind
import com.prirator.mirage.core.model.Zone
import java.time.Duration
import java.time.Instant
import java.util.UUID

class GroundsTracker(
    private val boundary: List<Coordinate>,
    private val startsAt: Instant,
    private val endsAt: Instant?,
    lastEvent: TraceEvent?,
    private val zones: List<Zone> = emptyList(),
) {
    /**
     * zoneId is stored at record time, so later fixes compare zones without running containment
     * again.
     */
    private class Recorded(val coordinate: Coordinate, val at: Instant, val zoneId: String?)

    /**
     * Only a fix event with a coordinate seeds last; otherwise the next accepted fix skips
     * thinning.
     */
    private var last: Recorded? =
        lastEvent
            ?.takeIf { it.kind == TraceKind.fix }
            ?.let { event -> event.coordinate?.let { Recorded(it, event.at, Geometry.zone(it, zones)?.id) } }
    private var newest: Instant? = lastEvent?.at
    /**
     * The tracker starts inside only if the last event was a fix; an exit or no event starts it
     * outside.
     */
    private var isInside: Boolean = lastEvent?.kind == TraceKind.fix
    private var zone: Zone? = last?.let { Geometry.zone(it.coordinate, zones) }
    private var heldExit: Instant? = null

    fun isInside(): Boolean = isInside

    fun getZone(): Zone? = zone

    // Feed one location fix. Returns the event it produced, or null if none
    fun record(s: LocationSample): TraceEvent? = step(s).event

    /**
     * The comparison is strict, so a sample with the same instant as newest is not rejected here.
     */
    fun isBeforeNewest(at: Instant): Boolean = newest != null && at.isBefore(newest!!)

    // apply a confirmed exit that was held back earlier
    fun releaseHeldExit(): TraceEvent? {
        // The exit is stamped with the held time of the first off-grounds fix, not the confirming
        // one; newest only ever moves forward.
        val at = heldExit ?: return null
        heldExit = null
        isInside = false
        last = null
        zone = null
        if (newest == null || at.isAfter(newest!!)) newest = at
        return TraceEvent.exit(newId(), at = at)
    }

    // Per-fix decision: classifies the fix, maintains the exit-confirmation machine,
    // and says whether a server "last seen" beat is due.
    fun step(s: LocationSample, checkIn: Boolean = false, lookedFor: Boolean = false): TrackerStep {
        if (s.reducedAccuracy) return TrackerStep.none
        if (!withinDates(s.at)) return TrackerStep.none
        if (isBeforeNewest(s.at)) return TrackerStep.none

        val elapsed = last?.let { Duration.between(it.at, s.at) }
        // A check-in counts only once 210 s or more have passed since the last recorded point, and
        // never when there is no such point.
        val checkInRequested = checkIn && elapsed != null && elapsed >= Duration.ofSeconds(CHECK_IN_AFTER_S)
        if (s.accuracyM > MAX_ACCURACY_M) {
            // Too coarse to place or to confirm an exit. Accepted just for a same-zone beat.
            val prev = last
            if (prev == null || !Geometry.isOnGrounds(s.coordinate, boundary)) {
                return TrackerStep.none
            }
            val zid = Geometry.zone(s.coordinate, zones)?.id
            if (zid != prev.zoneId) return TrackerStep.none // zone crossing needs quality
            // Without a check-in, coarse fixes are recorded at most every 240 s: 100 s after the
            // last point is dropped, 250 s is recorded.
            if (!checkInRequested && (elapsed == null || elapsed < Duration.ofSeconds(RECORD_INTERVAL_S))) {
                return TrackerStep.none
            }
            newest = s.at
            last = Recorded(s.coordinate, s.at, prev.zoneId)
            // An accepted coarse fix on the grounds cancels any pending exit.
            heldExit = null
            val event = TraceEvent.fix(newId(), at = s.at, coordinate = s.coordinate, accuracyM = s.accuracyM)
            return TrackerStep(event, checkInRequested || lookedFor)
        }

        if (!Geometry.isOnGrounds(s.coordinate, boundary)) {
            // Already outside: no event is produced and the zone is cleared.
            if (!isInside) {
                zone = null
                return TrackerStep.none
            }
            val out = heldExit
            if (out == null) {
                // Necessary, never sufficient: confirmation waits for a following fix
                heldExit = s.at
                return TrackerStep(null, false, ExitCheck("held", s.at, 0))
            }
            val waited = Duration.between(out, s.at).seconds
            // Worked example: held at t=0, a fix at 12 s reports waiting with 12; a fix at 25 s
            // confirms and emits the exit stamped t=0 with a beat.
            if (Duration.between(out, s.at) < Duration.ofSeconds(EXIT_CONFIRM_GAP_S)) {
                return TrackerStep(null, false, ExitCheck("waiting", s.at, waited))
            }
            // Waited long enough: release the held exit
            val released = releaseHeldExit()!! // heldExit is non-null here
            return TrackerStep(released, true, ExitCheck("confirmed", s.at, waited))
        }
        // the drift recanted
        heldExit = null
        val here = Geometry.zone(s.coordinate, zones)
        val zid = here?.id
        isInside = true
        zone = here

        // Whether a server beat is due with this point
        var beat = true
        prev@run {
            val prev = last
            // Thinning applies only to a same-zone follow-up without a check-in; a first point, a
            // zone change or a check-in always records with a beat.
            if (prev != null && prev.zoneId == zid && !checkInRequested) {
                val tooClose = Geometry.distance(prev.coordinate, s.coordinate) < RECORD_DISTANCE_M
                val tooSoon = elapsed != null && elapsed < Duration.ofSeconds(RECORD_INTERVAL_S)
                // Close (under 10 m) and recent (under 240 s) fixes are dropped unless looked for,
                // and then kept at most once per 5 s with a beat.
                if (tooClose && tooSoon) {
                    if (!lookedFor) return TrackerStep.none
                    if (elapsed != null && elapsed < Duration.ofSeconds(LOOKED_FOR_EVERY_S)) {
                        return TrackerStep.none
                    }
                } else {
                    // Far or old enough to record, but a beat is sent only while looked for.
                    beat = lookedFor
                }
            }
        }

        newest = s.at
        last = Recorded(s.coordinate, s.at, zid)
        val event = TraceEvent.fix(newId(), at = s.at, coordinate = s.coordinate, accuracyM = s.accuracyM)
        return TrackerStep(event, beat)
    }

    /**
     * The start is inclusive and the end exclusive; a null end leaves the window open.
     */
    private fun withinDates(t: Instant): Boolean =
        !t.isBefore(startsAt) && (endsAt == null || t.isBefore(endsAt))

    /**
     * Each event gets a fresh random UUID in upper case.
     */
    private fun newId(): String = UUID.randomUUID().toString().uppercase()

    companion object {
        // Together with RECORD_INTERVAL_S, this gives the same-zone thinning thresholds: a fix is
        // skipped only when both limits are undercut.
        const val RECORD_DISTANCE_M = 10.0
        const val RECORD_INTERVAL_S = 240L

        // Accuracy bar for recording
        const val MAX_ACCURACY_M = 30.0

        // A fresh signal after this silence asks the server for a "last seen" beat on the same fix
        const val CHECK_IN_AFTER_S = 210L

        // Exit confirmation: the first off-grounds fix holds the exit; release needs a fix this much later
        const val EXIT_CONFIRM_GAP_S = 20L

        // Looked-for cadence: at most one point (and beat) per this many seconds while watched
        const val LOOKED_FOR_EVERY_S = 5L
    }
}
