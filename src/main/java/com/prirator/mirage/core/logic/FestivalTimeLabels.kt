/*
 * Formats festival start times and date spans in a given zone with fixed US English patterns,
 * whatever the device locale. Each function converts the Instant into the zone before comparing or
 * formatting dates.
 */
package com.prirator.mirage.core.logic

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Time labels shown to the user.
 */
object FestivalTimeLabels {
    private val time = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

    /** A full date line for a start. */
    private val startsLine = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.US)

    /** Day and month. */
    private val dayMonth = DateTimeFormatter.ofPattern("d MMM", Locale.US)

    private val month = DateTimeFormatter.ofPattern("MMM", Locale.US)

    /**
     * "Today HH:mm" when the start is today or earlier, "Tomorrow", or the days still to go.
     */
    fun startChip(startsAt: Instant, zone: ZoneId, now: Instant): String {
        val start = startsAt.atZone(zone)
        // This counts calendar days, not 24-hour periods. A start at 01:00 seen at 23:00 the night
        // before counts as 1, "Tomorrow".
        val days = ChronoUnit.DAYS.between(now.atZone(zone).toLocalDate(), start.toLocalDate())
        return when {
            // A start already in the past still reads as today with its time.
            days <= 0L -> "Today ${time.format(start)}"
            days == 1L -> "Tomorrow"
            else -> "In $days days"
        }
    }

    /** "Starts" followed by the full start date and time. */
    fun startsLine(startsAt: Instant, zone: ZoneId): String =
        "Starts ${startsLine.format(startsAt.atZone(zone))}"

    /** The start's day and month. */
    fun startDay(startsAt: Instant, zone: ZoneId): String = dayMonth.format(startsAt.atZone(zone))

    /**
     * A span of dates: "6 Jul", "6–8 Jul" or "30 Jun – 2 Jul". With no end it reads "Always on".
     */
    fun dates(startsAt: Instant, endsAt: Instant?, zone: ZoneId): String {
        if (endsAt == null) return "Always on"
        val start = startsAt.atZone(zone).toLocalDate()
        // The end is exclusive.
        val end = maxOf(start, endsAt.minusNanos(1).atZone(zone).toLocalDate())
        return when {
            start == end -> dayMonth.format(start)
            // Both dates share a month, so the month name is printed once.
            start.year == end.year && start.month == end.month ->
                "${start.dayOfMonth}–${end.dayOfMonth} ${month.format(end)}"
            else -> "${dayMonth.format(start)} – ${dayMonth.format(end)}"
        }
    }
}
