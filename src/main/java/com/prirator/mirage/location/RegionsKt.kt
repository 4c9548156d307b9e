/*
 * Pure helpers around the exit logic. They decide which inside circles a fix has left, build the
 * combined festival and event circle map, and decide whether the background service is wanted.
 * They also classify repair sources and choose which geofences to re-add. regionsLeft ignores
 * stale fixes and fixes with accuracy worse than 30 m. It counts a circle as left only when the
 * whole accuracy disk is outside. For example, with radius 100, distance 125 and accuracy 20, 125
 * − 20 = 105 > 100, so the circle is left.
 */
@file:JvmName("RegionsKt")

package com.prirator.mirage.location

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Gathering
import java.time.Instant

/**
 * Minimum gap in ms, twenty seconds, between the first fix outside and a later fix that confirms
 * the exit.
 */
const val EXIT_CONFIRM_GAP_MS = 20_000L
/**
 * How long in ms, eight minutes, a held exit lasts before expired reports it.
 */
const val EXIT_HOLD_MS = 480_000L

/** The ids a fix places outside their circles. A stale or imprecise fix leaves all in. */
fun regionsLeft(fix: Coordinate, accuracyM: Double, fresh: Boolean, inside: Map<String, WakeCircle>): Set<String> =
    if (!fresh || (accuracyM > 30.0)) emptySet()
    else inside.filterValues { Geometry.distance(fix, it.center) - accuracyM > it.radiusM }.keys

/** Circles of the [festivals], keyed "festival:<id>", merged with the [events] circles. */
fun exitCircles(
    festivals: List<FestivalSummary>,
    events: Map<String, WakeCircle>,
): Map<String, WakeCircle> =
    festivals.associate { "festival:${it.id}" to WakeCircle(it.id, it.center, it.radiusM, null) } +
        events

/** Wanted only when [always] and [precise] hold and some inside id is live. */
fun backgroundWanted(
    inside: Set<String>,
    live: Set<String>,
    always: Boolean,
    precise: Boolean,
): Boolean = always && precise && inside.any(live::contains)

/** Whether this delivery may acquire a foreground service. */
fun repairMayStart(source: String): Boolean =
    source.startsWith("push ") || source in
        setOf(
            RepairSource.GEOFENCE,
            RepairSource.BOOT,
            RepairSource.PACKAGE_REPLACED,
            RepairSource.OPEN,
        )

/** Every source except the worker flushes. */
fun repairFlushes(source: String): Boolean = source != RepairSource.WORKER

/** Wanted ids that are also running. */
fun geofencesToReadd(wanted: Set<String>, running: Set<String>): Set<String> = wanted intersect running

/**
 * Wanted event circle ids whose gathering is trackable: not always-on, or with a switch that
 * has an end at [now].
 */
fun eventGeofencesToReadd(
    wanted: Map<String, WakeCircle>,
    trackable: List<Gathering>,
    now: Instant,
): Set<String> {
    // Keeps gatherings that are not always-on, or whose switch state at now has a non-null until.
    // Always-on gatherings without an end are dropped.
    val ids = trackable
        .filter { !it.alwaysOn || it.me?.switchState?.at(now)?.until != null }
        .map { it.id }
        .toSet()
    // Matches on each circle's groundId, not on the map key.
    return wanted.filterValues { it.groundId in ids }.keys
}
