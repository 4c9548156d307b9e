/*
 * Turns a friend's reported position, age and zone into roster text and arrow angles.
 * directionReadout is the hub: it combines isStale, isVeryClose, distance and zoneOnlySubtitle to
 * pick the line, bearing and subtitles. relativeArrowAngle and shortestAngleDelta turn that
 * bearing into arrow rotation, while lastSeen formats the age with fixed formatters.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.core.model.ZoneKind
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Pure formatting/math helpers behind the Friends roster.
 */
object FriendsFormatting {
    /**
     * Exactly 600 seconds still counts as fresh, since isStale compares with strictly greater.
     */
    const val STALE_THRESHOLD_SECONDS = 10.0 * 60

    /**
     * Distance below which a friend is shown as "Very close" instead of a
     * distance with an arrow.
     */
    const val VERY_CLOSE_THRESHOLD_METERS = 25.0

    fun isStale(ageSeconds: Double): Boolean = ageSeconds > STALE_THRESHOLD_SECONDS

    /**
     * True when [distanceMeters] is below [VERY_CLOSE_THRESHOLD_METERS].
     */
    fun isVeryClose(distanceMeters: Double): Boolean = distanceMeters < VERY_CLOSE_THRESHOLD_METERS

    /**
     * "Last seen …" line: time only for today, "yesterday" for the day before,
     * weekday within the last week, otherwise day and month.
     */
    fun lastSeen(ageSeconds: Double, now: Instant, zone: ZoneId): String {
        // Locale.UK: 24h clock and day-first dates.
        val nowLocal = now.atZone(zone)
        // The age is converted to milliseconds and truncated, then both instants are placed in the
        // given zone so the day count below works on calendar dates.
        val seenAt = now.minusMillis((ageSeconds * 1000).toLong()).atZone(zone)
        // Counted between local dates, not 24-hour spans: seen at 23:50 and checked at 00:10 the
        // next day gives 1, so "yesterday 23:50".
        val days = ChronoUnit.DAYS.between(seenAt.toLocalDate(), nowLocal.toLocalDate())
        val formatter = when {
            days == 0L -> lastSeenToday
            days == 1L -> lastSeenYesterday
            days in 2..6 -> lastSeenWeek
            else -> lastSeenOlder
        }
        return "Last seen " + formatter.format(seenAt)
    }

    private val lastSeenLocale: Locale = Locale.UK
    private val lastSeenToday = DateTimeFormatter.ofPattern("HH:mm", lastSeenLocale)
    private val lastSeenYesterday = DateTimeFormatter.ofPattern("'yesterday' HH:mm", lastSeenLocale)
    private val lastSeenWeek = DateTimeFormatter.ofPattern("EEE HH:mm", lastSeenLocale)
    private val lastSeenOlder = DateTimeFormatter.ofPattern("d MMM HH:mm", lastSeenLocale)

    /**
     * Distance in whole metres, or in km with one decimal from 1000 metres up.
     */
    fun distance(meters: Double): String {
        // Negative input clamps to 0 m. The unit is chosen from the rounded value, so 999.6
        // becomes 1000 and prints "1.0 km", while 999.4 prints "999 m". The km text divides the
        // unrounded metres.
        val rounded = maxOf(0.0, meters).roundToInt()
        return if (rounded >= 1000) String.format(Locale.US, "%.1f km", meters / 1000) else "$rounded m"
    }

    /**
     * The presence readout's lead-in clause: "There now" when the viewer is
     * not here, otherwise the zone name or "on grounds".
     */
    fun presentPlace(zoneName: String?, viewerHere: Boolean): String =
        if (!viewerHere) "There now" else zoneName ?: "on grounds"

    /**
     * Subtitle when only a zone is known: stage wording for stages, area
     * wording for general zones.
     */
    fun zoneOnlySubtitle(zone: Zone): String = when (zone.kind) {
        // As an expression over the enum, this when must be exhaustive, so a new ZoneKind will not
        // compile until it gets wording here.
        ZoneKind.stage -> "at the stage"
        ZoneKind.area -> "in the area"
    }

    /**
     * The roster's shared direction calculation: distance and bearing from
     * the viewer's on-grounds coordinate to the friend's best-available point
     * (precise position, else zone centre), falling back to zone or presence
     * wording when no distance can be given.
     */
    fun directionReadout(
        position: FriendPosition,
        zone: Zone?,
        ageSeconds: Double,
        viewerLocation: ViewerLocationState,
        /**
         * The viewer's own `here`. False → "There now" as the fallback line
         * instead of "On grounds".
         */
        viewerHere: Boolean = true,
    ): DirectionReadout {
        val hasPrecise = position.coordinate != null
        val target = position.coordinate ?: zone?.center
        val stale = isStale(ageSeconds)
        // A stale friend gets no anchor, so distance, bearing and both subtitles come out null,
        // and the line falls back to zone or presence wording.
        val viewerAnchor = if (stale) null else viewerLocation.onGroundsCoordinate
        // Distance uses only the precise coordinate, never the zone centre, whereas the bearing
        // below may aim at the centre. A zone-only friend therefore gets an arrow but shows the
        // zone name as its line.
        val distance = if (viewerAnchor != null && position.coordinate != null)
            Geometry.distance(viewerAnchor, position.coordinate!!) else null
        val closeUp = distance != null && isVeryClose(distance)
        val bearing = if (viewerAnchor != null && target != null)
            Geometry.bearing(viewerAnchor, target) else null
        // Without a distance the line falls back to the zone name or the
        // presence wording.
        val distanceLine = when {
            distance != null -> if (closeUp) "Very close" else distance(distance)
            zone != null -> zone.name
            !viewerHere -> "There now"
            else -> "On grounds"
        }
        // Arguments are positional. The second is true only when a numeric distance is shown. The
        // two subtitles exclude each other: zone-only wording without a precise fix, the zone name
        // with one, and both need an anchor and a zone.
        return DirectionReadout(
            distanceLine,
            distance != null && !closeUp,
            distance,
            closeUp,
            target,
            bearing,
            if (viewerAnchor != null && !hasPrecise && zone != null) zoneOnlySubtitle(zone) else null,
            if (viewerAnchor != null && hasPrecise && zone != null) zone.name else null,
            stale,
        )
    }

    /**
     * Angle of the arrow relative to the device heading: bearing minus
     * heading, normalised to [0, 360).
     */
    fun relativeArrowAngle(bearing: Double, heading: Double): Double {
        // Kotlin's % keeps the dividend's sign, hence the added 360 and second modulo: bearing 10
        // and heading 40 give -30, then 330.
        val angle = ((bearing - heading) % 360.0 + 360.0) % 360.0
        // Normalise negative zero.
        return if (angle == 0.0) 0.0 else angle
    }

    /**
     * The signed degrees to rotate from [from] to [to], folded into
     * (−180, 180], so a rotating arrow turns the short way across the
     * 0/360 seam.
     */
    fun shortestAngleDelta(from: Double, to: Double): Double {
        var delta = (to - from) % 360.0
        // From 350 to 10, -340 gets 360 added and becomes 20. Exactly 180 stays, while -180
        // becomes 180.
        if (delta > 180) delta -= 360.0 else if (delta <= -180) delta += 360.0
        // Normalise negative zero.
        return if (delta == 0.0) 0.0 else delta
    }

}
