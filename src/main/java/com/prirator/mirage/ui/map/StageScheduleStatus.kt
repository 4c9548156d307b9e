/*
 * Turns schedule data into short labels for one map stage: the set playing now with its time
 * range, the next set's start time, the first few sets with weekday and time, and a rounded
 * distance. Every set time comes from SetsWatched.span, which is given the whole schedule and the
 * festival days, and sets it returns no span for are skipped. Times are shown in the festival
 * zone, or in the device zone when timeZoneId can't be parsed.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.SetsWatched
import com.prirator.mirage.core.TimeSpan
import com.prirator.mirage.core.model.FestivalDay
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Schedule
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

data class StageScheduleStatus(
    val now: Entry?,
    val next: Entry?,
) {
    data class Entry(val title: String, val timeLabel: String)

    companion object {
        const val FIRST_SETS_SHOWN = 3

        private val timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
        private val dayTimeFormat = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.UK)

        fun lookup(
            stageId: String,
            schedule: Schedule?,
            days: List<FestivalDay>,
            timeZoneId: String,
            at: Instant,
            festivalEndsAt: Instant?,
        ): StageScheduleStatus {
            // With no schedule, or once at reaches festivalEndsAt (an equal instant counts as
            // ended), both entries are null.
            if (schedule == null || (festivalEndsAt != null && !at.isBefore(festivalEndsAt))) {
                return StageScheduleStatus(null, null)
            }
            val sets = schedule.sets.filter { it.stageId == stageId }
            val zone = runCatching { ZoneId.of(timeZoneId) }.getOrDefault(ZoneId.systemDefault())
            var now: Entry? = null
            var nextStart: Instant? = null
            var nextTitle: String? = null
            for (set in sets) {
                val span = SetsWatched.span(set, schedule.sets, days) ?: continue
                // If several spans contain at, the last one in schedule order becomes now.
                if (span.contains(at)) {
                    now = Entry(set.title, formatRange(span, zone))
                } else if (span.start.isAfter(at)) {
                    // Keeps the earliest future start; on a tie the first set seen stays.
                    if (nextStart == null || span.start.isBefore(nextStart)) {
                        nextStart = span.start
                        nextTitle = set.title
                    }
                }
            }
            val nextEntry =
                if (nextStart != null && nextTitle != null) Entry(nextTitle, formatTime(nextStart, zone)) else null
            return StageScheduleStatus(now, nextEntry)
        }

        fun firstSets(stageId: String, schedule: Schedule?, days: List<FestivalDay>, timeZoneId: String): List<Entry> {
            if (schedule == null) return emptyList()
            val zone = runCatching { ZoneId.of(timeZoneId) }.getOrDefault(ZoneId.systemDefault())
            return schedule.sets
                .filter { it.stageId == stageId }
                .mapNotNull { set -> SetsWatched.span(set, schedule.sets, days)?.let { set to it.start } }
                .sortedWith(compareBy({ it.second }, { it.first.id }))
                .take(FIRST_SETS_SHOWN)
                .map { (set, start) -> Entry(set.title, dayTimeFormat.format(start.atZone(zone))) }
        }

        fun formatDistance(metres: Double): String =
            if (metres < 1000.0) {
                "${(maxOf(5, (metres / 5.0).roundToInt() * 5))} m"
            } else {
                // Locale.US keeps the dot as the decimal mark, so 1234 m reads 1.2 km.
                String.format(Locale.US, "%.1f km", metres / 1000.0)
            }

        private fun formatTime(instant: Instant, zone: ZoneId): String = timeFormat.format(instant.atZone(zone))

        private fun formatRange(span: TimeSpan, zone: ZoneId): String =
            "${formatTime(span.start, zone)} - ${formatTime(span.end, zone)}"
    }
}
