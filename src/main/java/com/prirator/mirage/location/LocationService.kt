/*
 * Pure policy functions for location tracking, with no shared state, so every input arrives as a
 * parameter. They decide when the foreground service starts or stops, how often to ask for fixes,
 * and which circles to register as geofences within a shared cap. They also decide which geofence
 * ids a fix counts as entering. Geofence ids carry a prefix that groundOf later strips to recover
 * the ground id.
 */
package com.prirator.mirage.location

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Gathering
import java.time.Instant

/**
 * Festival ids look like "festival:f1", gathering ids like "gathering:g1:3", with the area
 * revision last.
 */
const val FESTIVAL_GEOFENCE = "festival:"
const val GATHERING_GEOFENCE = "gathering:"
/**
 * Festival and gathering fences share this single cap.
 */
const val MAX_GEOFENCES = 100

fun Authorization.permissionField(): String = when (this) {
    Authorization.Always -> "always"
    Authorization.WhenInUse -> "while_using"
    Authorization.Denied, Authorization.NotDetermined -> "denied"
}

fun geofencingAllowed(authorization: Authorization, precise: Boolean): Boolean =
    authorization == Authorization.Always && precise

/**
 * Start only while in the background, not yet wanted and allowed to start; Stop when back in the
 * foreground while still wanted.
 */
fun serviceAction(background: Boolean, wanted: Boolean, mayStart: Boolean): ServiceAction = when {
    background && !wanted && mayStart -> ServiceAction.Start
    !background && wanted -> ServiceAction.Stop
    else -> ServiceAction.None
}

/** Milliseconds between location requests, or null when none should be made. */
fun requestInterval(
    allowed: Boolean,
    background: Boolean,
    foreground: Boolean,
    anyRunning: Boolean,
    ownScreen: Boolean,
    positionScreen: Boolean,
    still: Boolean,
    lookedFor: Boolean = false,
): Long? {
    // Traces: foreground on its own screen gives 1000; background and still gives 240000;
    // foreground off both screens with something running and moving gives 5000.
    if (!allowed) return null
    if (!background && !(foreground && (anyRunning || positionScreen))) return null
    if (foreground && (ownScreen || positionScreen)) return 1000L
    if (lookedFor) return 5000L
    if (still) return 240_000L
    return 5000L
}

/** Drops entries from [since] that are no longer trackable, records [now] for new ones, and returns the
 *  ids that were newly recorded. */
fun openWindows(since: MutableMap<String, Instant>, trackable: Set<String>, now: Instant): Set<String> {
    since.keys.retainAll(trackable)
    // putIfAbsent returns null only for new keys, so existing instants are kept; since {a} with
    // trackable {a,b} adds b=now and returns {b}.
    return trackable.filter { since.putIfAbsent(it, now) == null }.toSet()
}

/** Geofences for festivals running at [now], plus as many gathering geofences as slots remain. */
fun wantedGeofences(
    festivals: List<FestivalSummary>,
    startOf: (FestivalSummary) -> Instant,
    endOf: (FestivalSummary) -> Instant?,
    trackable: List<Gathering>,
    now: Instant,
    from: Coordinate? = null,
): Map<String, WakeCircle> {
    val festivalFences = festivals.mapNotNull { festival ->
        val end = endOf(festival)
        // The window is half-open, start inclusive and end exclusive; a null end means it never
        // closes.
        if (startOf(festival) <= now && (end == null || now < end)) {
            "$FESTIVAL_GEOFENCE${festival.id}" to WakeCircle(festival.id, festival.center, festival.radiusM, end)
        } else {
            null
        }
    }.toMap()
    // Slots are counted from festivals not yet ended, including future ones that get no fence now.
    // With 3 such festivals, 97 gatherings remain, picked by earliest start, then distance to from
    // (infinite when from is null), then id.
    return festivalFences + gatheringGeofences(trackable, from, gatheringSlots(festivals, endOf, now))
}

/** Geofence slots left after every festival that hasn't ended. */
fun gatheringSlots(festivals: List<FestivalSummary>, endOf: (FestivalSummary) -> Instant?, now: Instant): Int {
    val notEnded = festivals.count { festival ->
        val end = endOf(festival)
        end == null || now < end
    }
    return (MAX_GEOFENCES - notEnded).coerceAtLeast(0)
}

/** Up to [slots] gathering geofences: earliest start first, then nearest to [from], then by id. */
fun gatheringGeofences(trackable: List<Gathering>, from: Coordinate?, slots: Int): Map<String, WakeCircle> =
    trackable.sortedWith(
        compareBy<Gathering> { it.startsAt }
            .thenBy { gathering ->
                if (from != null) Geometry.distance(from, gathering.center) else Double.POSITIVE_INFINITY
            }
            .thenBy { it.id }
    ).take(slots).associate { gathering ->
        "$GATHERING_GEOFENCE${gathering.id}:${gathering.areaRev}" to WakeCircle(
            gathering.id,
            gathering.center,
            gathering.radiusM,
            if (gathering.alwaysOn) null else gathering.endsAt,
        )
    }

/** The festival or gathering id a geofence id stands for, or null for an unknown prefix. */
fun groundOf(geofenceId: String): String? = when {
    geofenceId.startsWith(FESTIVAL_GEOFENCE) -> geofenceId.removePrefix(FESTIVAL_GEOFENCE)
    // "gathering:g1:3" yields "g1", dropping the area revision.
    geofenceId.startsWith(GATHERING_GEOFENCE) ->
        geofenceId.removePrefix(GATHERING_GEOFENCE).substringBefore(':')
    else -> null
}

/** Geofences the fix lies fully inside, accuracy included; none unless the fix is fresh and visible. */
fun groundsEntered(
    fix: Coordinate,
    fresh: Boolean,
    visible: Boolean,
    live: Map<String, WakeCircle>,
    accuracyM: Double = 0.0,
): Set<String> {
    if (!(fresh && visible)) return emptySet()
    // The whole accuracy disc must fit: distance 80 plus accuracy 30 gives 110, which exceeds
    // radius 100, so that fence is not entered.
    return live.filterValues { circle -> Geometry.distance(fix, circle.center) + accuracyM <= circle.radiusM }.keys
}

/**
 * Only adds ids; nothing here removes one from inside.
 */
fun insideAfterFix(
    inside: Set<String>,
    fix: Coordinate,
    fresh: Boolean,
    visible: Boolean,
    live: Map<String, WakeCircle>,
    accuracyM: Double = 0.0,
): Set<String> = inside + groundsEntered(fix, fresh, visible, live, accuracyM)

/**
 * A fix at exactly askedNs counts, but one at exactly lastExitNs does not.
 */
fun isFreshFix(fixNs: Long, askedNs: Long, lastExitNs: Long): Boolean = fixNs >= askedNs && fixNs > lastExitNs
