/*
 * Decides when the user's own recorded path is visible, and splits a list of trace events into
 * polyline segments for drawing. Visibility depends only on the festival phase plus a stored
 * choice or availability flags. Segmentation walks the events once, in the order given, uses
 * Geometry.distance to thin close points, and cuts a segment at every event without a coordinate.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.logic.FestivalPhase
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.TraceEvent

/**
 * Own-path segmentation: pure functions over [TraceEvent]s, no platform types.
 *
 *  - A path segment ends at every missing fix and never bridges the gap with a
 *    straight line.
 *  - A point closer than the minimum step to the last kept point is dropped; a
 *    point at or beyond it is kept, so a stationary wobble never draws a loop.
 */
object OwnPath {

    /** Minimum movement, in metres, before the path may grow. */
    const val MIN_STEP_M: Double = 10.0

    /**
     * Whether the own path is shown at [phase], given the [stored] choice:
     * never while Upcoming; opt-in while Live; on by default once Ended.
     */
    fun isShown(phase: FestivalPhase, stored: Boolean?): Boolean = when (phase) {
        FestivalPhase.Upcoming -> false
        // With no stored choice, Live falls back to hidden, while Ended falls back to shown.
        FestivalPhase.Live -> stored ?: false
        FestivalPhase.Ended -> stored ?: true
    }

    /**
     * Whether the own-path switch is offered at [phase]: Upcoming never; Live
     * only at the festival; Ended when a recording is available.
     */
    fun offersSwitch(phase: FestivalPhase, atFestival: Boolean, hasRecording: Boolean): Boolean =
        when (phase) {
            FestivalPhase.Upcoming -> false
            FestivalPhase.Live -> atFestival
            FestivalPhase.Ended -> hasRecording
        }

    /**
     * Split [events] into drawable path segments. An event without a
     * coordinate ends the current segment. A point closer than [minStepM] to
     * the last kept point is dropped, but the most recent dropped point is
     * appended when the segment ends, so the drawn polyline reaches where the
     * owner actually is. Segments shorter than two points are dropped.
     */
    fun segments(events: List<TraceEvent>, minStepM: Double = MIN_STEP_M): List<List<Coordinate>> = buildList {
        var current = mutableListOf<Coordinate>()
        // The last point dropped for being too close, appended when the segment closes.
        var droppedCandidate: Coordinate? = null

        fun close() {
            // The pending dropped point goes last, so one kept point plus one dropped point still
            // makes a drawable two-point segment.
            droppedCandidate?.let { current.add(it) }
            if (current.size > 1) add(current)
            // A fresh list is required because the old one now belongs to the result, and clearing
            // it would empty that segment.
            current = mutableListOf<Coordinate>()
            droppedCandidate = null
        }

        for (event in events) {
            val point = event.coordinate
            if (point == null) {
                close()
                continue
            }
            val last = current.lastOrNull()
            // Example: with the default 10 m, a point 9.5 m from the last kept point is only
            // remembered, while one exactly 10 m away is kept.
            if (last == null || Geometry.distance(last, point) >= minStepM) {
                current.add(point)
                // A newly kept point makes the earlier dropped point unnecessary, since it lies
                // before this point on the path.
                droppedCandidate = null
            } else {
                // Only the latest close point survives, and every candidate is measured against
                // the last kept point, not against each other.
                droppedCandidate = point
            }
        }
        // Flushes the trailing segment; an empty event list yields an empty result.
        close()
    }
}
