/*
 * Turns gathering data and instants into user-facing wording: a state label picked by a fixed
 * order of checks, a start-to-end time range, and the next six o'clock boundary. Dates and times
 * are formatted in the given zone with US locale, and whenText(gathering) resolves the gathering's
 * stored zone id before delegating to the instant-based overload.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.EndedBy
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringMembership
import com.prirator.mirage.core.model.GatheringSwitch
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * User-facing event wording.
 */
object EventLabels {
    /**
     * Produces text such as "Fri 5 Jan"; the US locale keeps weekday and month names in English on
     * any device.
     */
    private val day = DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)
    private val time = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

    /**
     * The state label for one gathering. Null when the viewer has no membership, or when
     * the membership was closed for any reason other than the event ending.
     *
     * A started event counts as sharing only while the viewer is [inside]; otherwise it
     * starts when they walk in.
     */
    fun state(
        gathering: Gathering,
        now: Instant,
        inside: Boolean,
    ): EventState? {
        val me = gathering.me ?: return null
        if (!me.isOpen) {
            // A closed membership only shows Ended when the event itself ended it; other closings
            // yield no label.
            return if (me.endedBy == EndedBy.ended) EventState.Ended else null
        }
        if (gathering.endedAt != null) return EventState.Ended
        // Reached only when no explicit end is recorded; an end time at or before now counts as
        // over.
        if (gathering.endsAt?.let { !now.isBefore(it) } == true) return EventState.TimeOver
        val switch = me.switchState?.at(now)
        // Only always-on gatherings can be Paused or Off; the switch is resolved at now, and one
        // switched off with an until time reads as Paused, without one as Off.
        if (gathering.alwaysOn && switch?.on == false) {
            return if (switch.until != null) EventState.Paused else EventState.Off
        }
        return if (gathering.hasStarted(now) && inside) {
            EventState.SharingNow
        } else {
            EventState.StartsWhenYouWalkIn
        }
    }

    fun whenText(
        startsAt: Instant,
        endsAt: Instant?,
        zone: ZoneId,
    ): String {
        // A missing end means the event is always on, so no times are shown.
        if (endsAt == null) return "Always on"
        val start = startsAt.atZone(zone)
        val end = endsAt.atZone(zone)
        // The end day is taken one nanosecond before the end, so a span ending exactly at midnight
        // stays a one-day line, shown as "..., 20:00 to 00:00".
        if (start.toLocalDate() == endsAt.minusNanos(1).atZone(zone).toLocalDate()) {
            return "${day.format(start)}, ${time.format(start)} to ${time.format(end)}"
        }
        return "${day.format(start)} ${time.format(start)} to ${day.format(end)} ${time.format(end)}"
    }

    fun whenText(gathering: Gathering): String =
        whenText(gathering.startsAt, gathering.endsAt, ZoneId.of(gathering.timeZone))

    /** The next time it is six in the morning, strictly after now. */
    fun nextSixAm(
        now: Instant,
        zone: ZoneId,
    ): Instant {
        val here = now.atZone(zone)
        val todayAtSix = ZonedDateTime.of(here.toLocalDate(), LocalTime.of(6, 0), zone)
        // The check is strict, so at exactly 06:00 the result is the next day's six.
        if (todayAtSix.toInstant().isAfter(now)) return todayAtSix.toInstant()
        // Built from the next calendar date rather than by adding 24 hours, so it still lands on
        // 06:00 local across a daylight-saving change.
        return ZonedDateTime.of(here.toLocalDate().plusDays(1), LocalTime.of(6, 0), zone).toInstant()
    }
}
