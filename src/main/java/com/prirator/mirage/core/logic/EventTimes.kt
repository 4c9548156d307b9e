/*
 * Derives default event spans for each when-choice and formats instants, zone names and span
 * lengths for display. span anchors most presets on a date from eveningOf, where any time before
 * 06:00 local still belongs to the previous day, then builds nights from 20:00 to 06:00 next day
 * through night and at. Every wall-clock time is resolved in the given zone by ZonedDateTime.of,
 * so daylight-saving gaps and overlaps follow its rules.
 */
package com.prirator.mirage.core.logic

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

object EventTimes {
    /**
     * Nights run from this time to MORNING on the following day.
     */
    private val NIGHT_START = LocalTime.of(20, 0)
    /**
     * Weekend spans start earlier, at 18:00 on the Friday.
     */
    private val WEEKEND_START = LocalTime.of(18, 0)
    /**
     * Ends every night and weekend span, and in eveningOf splits the small hours from the rest of
     * the day.
     */
    private val MORNING = LocalTime.of(6, 0)
    private val NOW_LENGTH: Duration = Duration.ofHours(12)
    private val ROW = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.US)

    /**
     * Default start and end for a when-choice, or null for [WhenChoice.AlwaysOn]. Derived
     * from the zone and the current instant, such that the same preset at the same instant
     * gives the same answer.
     *
     * The evening a preset refers to is "this evening" outside the small hours and "last
     * night" inside them. For the weekend, Friday selects Friday itself and Saturday selects
     * the Friday before. "Now" instead lasts twelve hours.
     */
    fun span(
        choice: WhenChoice,
        now: Instant,
        zone: ZoneId,
    ): EventSpan? {
        val evening = eveningOf(now, zone)
        return when (choice) {
            // Starts at the exact instant, unrounded, and lasts twelve hours of elapsed time.
            WhenChoice.Now -> EventSpan(now, now + NOW_LENGTH)
            // PickDates gets the same default span as Tonight.
            WhenChoice.Tonight, WhenChoice.PickDates -> night(evening, zone)
            // At 02:00 on a Wednesday the evening is Tuesday, so Tomorrow is Wednesday 20:00 to
            // Thursday 06:00.
            WhenChoice.Tomorrow -> night(evening.plusDays(1), zone)
            WhenChoice.ThisWeekend -> {
                // Uses the calendar date, not the evening, so Saturday at 02:00 still picks the
                // Friday before.
                val here = now.atZone(zone).toLocalDate()
                val friday =
                    when {
                        here.dayOfWeek == DayOfWeek.FRIDAY -> here
                        here.dayOfWeek == DayOfWeek.SATURDAY -> here.minusDays(1)
                        // Sunday before the night start still belongs to the current
                        // weekend; from then on, the next weekend is meant.
                        here.dayOfWeek == DayOfWeek.SUNDAY && now.atZone(zone).toLocalTime() < NIGHT_START -> here.minusDays(2)
                        else -> here.with(TemporalAdjusters.next(DayOfWeek.FRIDAY))
                    }
                // Runs from Friday 18:00 to Monday 06:00, three dates later.
                EventSpan(at(friday, WEEKEND_START, zone), at(friday.plusDays(3), MORNING, zone))
            }
            WhenChoice.AlwaysOn -> null
        }
    }

    fun at(
        date: LocalDate,
        time: LocalTime,
        zone: ZoneId,
    ): Instant = ZonedDateTime.of(date, time, zone).toInstant()

    /** The zone's city, spaces in place of underscores. */
    fun placeName(zone: ZoneId): String =
        zone.id.substringAfterLast('/').replace('_', ' ')

    fun rowText(
        instant: Instant,
        zone: ZoneId,
    ): String = ROW.format(instant.atZone(zone))

    /** Whole units, largest first, such as "1 day 9 hours". */
    fun lengthText(span: EventSpan): String {
        // Truncates to whole minutes, so leftover seconds are dropped.
        val minutes = Duration.between(span.startsAt, span.endsAt).toMinutes()
        // For example, 1980 minutes give 1 day, then 540 give 9 hours with zero minutes omitted:
        // "1 day 9 hours".
        val days = minutes / (24 * 60)
        val hours = (minutes % (24 * 60)) / 60
        val mins = minutes % 60
        val parts =
            listOfNotNull(
                days.takeIf { it > 0 }?.let { plural(it, "day") },
                hours.takeIf { it > 0 }?.let { plural(it, "hour") },
                mins.takeIf { it > 0 }?.let { plural(it, "minute") },
            )
        // A span under one minute leaves every part empty, so it reads "0 minutes".
        return parts.joinToString(" ").ifEmpty { "0 minutes" }
    }

    private fun eveningOf(
        now: Instant,
        zone: ZoneId,
    ): LocalDate {
        val here = now.atZone(zone)
        val today = here.toLocalDate()
        // The comparison is strict, so at exactly 06:00 today is already the evening.
        return if (here.toLocalTime() < MORNING) today.minusDays(1) else today
    }

    private fun night(
        evening: LocalDate,
        zone: ZoneId,
    ): EventSpan =
        EventSpan(at(evening, NIGHT_START, zone), at(evening.plusDays(1), MORNING, zone))

    /**
     * Only exactly one takes the singular; lengthText passes positive counts only.
     */
    private fun plural(
        n: Long,
        word: String,
    ): String = if (n == 1L) "1 $word" else "$n ${word}s"
}
