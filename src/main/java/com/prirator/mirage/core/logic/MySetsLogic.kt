/*
 * Turns a festival's saved sets into the day-sectioned My Sets model, picks which day to open, and
 * formats the short lines shown under each entry. days() groups saved sets by the day list that
 * festivalDays derives from the lineup source. It then hands each group to buildEntries, which
 * sorts with setOrder, marks every pairwise overlap, records the overlap with the preceding set,
 * and, while gaps are shown, measures gap and walk time from the set that ends latest so far.
 * defaultDayId reads the sections days() returns, and the string helpers render the MySetsGap and
 * overlap data that buildEntries produces.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.TimeSpan
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule

import java.time.Duration
import java.time.Instant

object MySetsLogic {

    /**
     * One shared ordering for both the saved sets and each entry's overlap list: by start, then
     * natural title order, then id, with sets that have no start placed after all dated ones.
     */
    private val setOrder = Comparator<FestivalSet> { left, right -> compareSets(left, right) }

    /**
     * Build the My Sets screen's day-sectioned model: saved sets whose day is in
     * the current festival sit under their day; saved sets with no day (or a day
     * no longer in the festival) collect in a trailing "Day to be announced"
     * section. The gap/walk presentation applies unless the festival has ended.
     */
    fun days(index: ScheduleIndex, savedIds: Set<String>, phase: FestivalPhase): List<MySetsDay> {
        val showGaps = phase != FestivalPhase.Ended
        // distinctBy keeps the first set for each id, so a set that appears twice in allSets
        // yields a single entry.
        val saved = index.allSets.filter { it.id in savedIds }.distinctBy { it.id }
        val festivalDays = festivalDays(index.pack, index.schedule)
        val festivalDayIds = festivalDays.map { it.first }.toSet()

        val sameDaySets = mutableMapOf<String, MutableList<FestivalSet>>()
        val noDaySets = mutableListOf<FestivalSet>()

        // Any set whose dayId is not one of the festival days lands in noDaySets, so every saved
        // set ends up in exactly one section.
        saved.forEach { festivalSet ->
            if (festivalSet.dayId in festivalDayIds) {
                sameDaySets.getOrPut(festivalSet.dayId) { mutableListOf() }.add(festivalSet)
            } else {
                noDaySets.add(festivalSet)
            }
        }

        val result = mutableListOf<MySetsDay>()
        // Every festival day gets a section, even an empty one, in festivalDays order; the no-day
        // section is appended only when it has sets.
        festivalDays.forEach { (dayId, label) ->
            val daySets = sameDaySets[dayId].orEmpty()
            result.add(MySetsDay(id = dayId, label = label, entries = buildEntries(index, daySets, showGaps)))
        }
        if (noDaySets.isNotEmpty()) {
            result.add(
                MySetsDay(
                    id = NO_DAY_ID,
                    label = "Day to be announced",
                    entries = buildEntries(index, noDaySets, showGaps),
                    isNoDay = true,
                )
            )
        }
        return result
    }

    /**
     * The schedule day to auto-open for this pack. Prefers the festival day that
     * contains `now` if it is among the days; falls back to the first day that
     * actually has entries, then to the default day of the pack's lineup source;
     * as a last resort the first day (possibly empty) so the view always has
     * something to show. Returns null only when there are no days at all.
     */
    fun defaultDayId(days: List<MySetsDay>, pack: Pack, schedule: Schedule, now: Instant): String? {
        if (days.isEmpty()) return null
        val dayIds = days.map { it.id }.toSet()

        // 1. The festival day containing now, if it is among the days.
        val today = pack.days.firstOrNull { TimeSpan(it.startsAt, it.endsAt).contains(now) && it.id in dayIds }
        if (today != null) return today.id

        // 2. The first day that actually has entries.
        val nonEmpty = days.firstOrNull { it.entries.isNotEmpty() }
        if (nonEmpty != null) return nonEmpty.id

        // 3. The default day of the pack's lineup source, if it is among the days.
        val periodDay = when (PackLineupLogic.source(pack, schedule)) {
            LineupSource.PackLineup -> PackLineupLogic.defaultDayId(
                days = pack.lineup?.let { PackLineupLogic.days(it) }.orEmpty(),
                packDays = pack.days,
                now = now,
                timeZone = pack.timeZone,
            )
            LineupSource.Schedule -> ScheduleLogic.defaultDayID(pack, now)
            LineupSource.None -> null
        }
        if (periodDay != null && periodDay in dayIds) return periodDay

        // 4. Absolutely-empty fallback: the first day.
        return days.first().id
    }

    /** The one-line gap/walk summary shown under a tracked set. */
    fun gapLine(gap: MySetsGap): String {
        val walk = gap.walkMinutes
        return when {
            // 60 minutes or more wins over walk text and divides down to whole hours, so 135 gives
            // "Next set in 2 h". With walk 4 and gap 10 the result is "4 min walk, 10 min to
            // spare". With walk 0 or null and gap 0 the result is "Back to back".
            gap.gapMinutes >= 60 -> "Next set in ${gap.gapMinutes / 60} h"
            walk != null && walk > 0 -> "$walk min walk, ${gap.gapMinutes} min to spare"
            gap.gapMinutes == 0 -> "Back to back"
            else -> "${gap.gapMinutes} min to spare"
        }
    }

    fun overlapLine(overlaps: List<FestivalSet>): String =
        "Overlaps " + overlaps.joinToString(", ") { it.title }

    /** Human label for an overlap block's length. */
    fun overlapDurationLine(overlapMinutes: Int): String =
        "Overlap " + ScheduleFormatters.durationText(overlapMinutes * 60.0)

    /**
     * Minutes two time-placed sets actually overlap by: the length of their
     * intersection interval. Null when any of the instants is missing or the
     * two don't intersect.
     */
    fun overlapMinutes(
        firstStart: Instant?,
        firstEnd: Instant?,
        secondStart: Instant?,
        secondEnd: Instant?,
    ): Int? {
        if (firstStart == null || firstEnd == null || secondStart == null || secondEnd == null) return null
        // The intersection runs from the later start to the earlier end. For example, 20:00–21:00
        // and 20:30–22:00 give 20:30–21:00, which is 30.
        val intersectionStart = if (firstStart.isAfter(secondStart)) firstStart else secondStart
        val intersectionEnd = if (firstEnd.isBefore(secondEnd)) firstEnd else secondEnd
        // Intervals that only touch, where one ends exactly as the other starts, count as no
        // overlap and return null.
        if (!intersectionStart.isBefore(intersectionEnd)) return null
        // Partial minutes are truncated, so a 90-second intersection reports 1.
        return (Duration.between(intersectionStart, intersectionEnd).seconds / 60).toInt()
    }

    fun removedLine(title: String): String = "$title is off the schedule."

    private fun festivalDays(pack: Pack, schedule: Schedule): List<Pair<String, String>> {
        val source = PackLineupLogic.source(pack, schedule)
        return when (source) {
            // Schedule and None both use pack.days in pack order; only PackLineup uses the
            // lineup's own days, sorted by date and then id.
            LineupSource.Schedule -> pack.days.map { it.id to it.label }
            LineupSource.PackLineup -> pack.lineup?.days
                .orEmpty()
                // Sort by date, breaking ties by id.
                .sortedWith(compareBy({ it.date }, { it.id }))
                .map { it.id to it.label }
            LineupSource.None -> pack.days.map { it.id to it.label }
        }
    }

    /**
     * A dated set with its end taken from the ScheduleIndex span; end is null when the index has
     * no span for the set.
     */
    private data class Timed(val set: FestivalSet, val start: Instant, val end: Instant?)

    private fun buildEntries(
        index: ScheduleIndex,
        sets: List<FestivalSet>,
        showGaps: Boolean,
    ): List<MySetsEntry> {
        if (sets.isEmpty()) return emptyList()
        // Sets sort by start, spans come from the ScheduleIndex, and an undated
        // saved set stays in the same MySetsEntry model but never participates
        // in overlap/gap math.
        val orderedSets = sets.sortedWith(setOrder)
        val timed = ArrayList<Timed>(orderedSets.size)
        val undated = ArrayList<FestivalSet>()
        for (planned in orderedSets) {
            val start = planned.startsAt
            if (start != null) {
                timed.add(Timed(planned, start, index.span(planned.id)?.end))
            } else {
                undated.add(planned)
            }
        }

        // overlapping[i] = the sets whose span overlaps timed[i]; overlapMinutesBefore[i] =
        // how many minutes timed[i] overlaps the set before it (null if none).
        val overlapping = Array(timed.size) { mutableListOf<FestivalSet>() }
        val gaps = arrayOfNulls<MySetsGap>(timed.size)
        val overlapMinutesBefore = arrayOfNulls<Int>(timed.size)
        // The latest end seen so far and the set it belongs to; both reset when a set has no end.
        var latestEnd: Instant? = null
        var latestEndSet: Timed? = null
        /**
         * Each dated set is checked against every earlier one and both sides are recorded, so
         * overlap lists are symmetric across non-adjacent sets too.
         */
        for (i in timed.indices) {
            val current = timed[i]
            var overlapsEarlier = false
            for (j in 0 until i) {
                if (overlaps(timed[j], current)) {
                    overlapping[j].add(current.set)
                    overlapping[i].add(timed[j].set)
                    overlapsEarlier = true
                }
            }
            if (i > 0) {
                val previous = timed[i - 1]
                // overlapMinutesBefore only looks at the immediately preceding set and is filled
                // whether or not gaps are shown.
                overlapMinutesBefore[i] = overlapMinutes(previous.start, previous.end, current.start, current.end)
                // A gap is measured from the latest-ending set so far, not from the previous one.
                // For example, with A 20:00–23:00, B 20:30–21:00 and C at 23:15, B overlaps A and
                // gets no gap. C overlaps nothing, and latestEnd is still A's 23:00, so C shows a
                // 15-minute gap from A.
                if (showGaps && !overlapsEarlier && previous.end != null) {
                    val gapFromSet = latestEndSet
                    val gapFrom = latestEnd
                    if (gapFromSet != null && gapFrom != null && !current.start.isBefore(gapFrom)) {
                        gaps[i] = buildGap(index, gapFromSet.set, gapFrom, current.set, current.start)
                    }
                }
            }
            val previousLatestEnd = latestEnd
            val end = current.end
            // A set with no end clears the running latest end, so no gap is drawn across it until
            // another set with an end is seen.
            if (end == null) {
                latestEnd = null
                latestEndSet = null
            } else if (previousLatestEnd != null && end.isBefore(previousLatestEnd)) {
                latestEnd = previousLatestEnd
            } else {
                latestEnd = end
                latestEndSet = current
            }
        }

        val result = ArrayList<MySetsEntry>(orderedSets.size)
        for (i in timed.indices) {
            result.add(
                MySetsEntry(
                    set = timed[i].set,
                    overlaps = overlapping[i].sortedWith(setOrder),
                    gapBefore = gaps[i],
                    overlapBeforeMinutes = overlapMinutesBefore[i],
                )
            )
        }
        // Undated saved sets trail in natural title/id order.
        for (planned in undated) {
            // Undated sets take no part in the overlap or gap passes, so their overlap, gap and
            // minute fields are always empty.
            result.add(MySetsEntry(set = planned, overlaps = emptyList(), gapBefore = null, overlapBeforeMinutes = null))
        }
        return result
    }

    private fun overlaps(earlier: Timed, later: Timed): Boolean {
        // An identical start counts as overlapping even when the earlier set has no end. Otherwise
        // a set without an end overlaps nothing after it, and a later start equal to the earlier
        // end is not an overlap.
        if (later.start == earlier.start) return true
        val end = earlier.end ?: return false
        return later.start.isBefore(end)
    }

    private fun buildGap(
        index: ScheduleIndex,
        fromSet: FestivalSet,
        fromEnd: Instant,
        toSet: FestivalSet,
        toStart: Instant,
    ): MySetsGap {
        // The whole minutes between the two instants, truncated and clamped so the gap is never
        // negative.
        val gapMinutes = (Duration.between(fromEnd, toStart).seconds / 60).toInt().coerceAtLeast(0)
        val fromStage = index.placedStage(fromSet)
        val toStage = index.placedStage(toSet)
        // Walk time is null when either set has no placed stage and 0 on the same stage; otherwise
        // Walk.minutes converts the stage-to-stage distance. gapLine shows walk text only when it
        // is above 0.
        val walkMinutes = if (fromStage == null || toStage == null) null else {
            if (fromStage.id == toStage.id) {
                0
            } else {
                Walk.minutes(Geometry.distance(fromStage.coordinate, toStage.coordinate))
            }
        }
        return MySetsGap(gapMinutes = gapMinutes, walkMinutes = walkMinutes)
    }

    private fun compareSets(left: FestivalSet, right: FestivalSet): Int {
        val leftStart = left.startsAt
        val rightStart = right.startsAt
        if (leftStart != null && rightStart != null) {
            val startOrder = leftStart.compareTo(rightStart)
            if (startOrder != 0) return startOrder
            val titleOrder = naturalCompare(left.title, right.title)
            if (titleOrder != 0) return titleOrder
            return left.id.compareTo(right.id)
        }
        // A dated set always sorts before an undated one; two undated sets fall back to title,
        // then id.
        if (leftStart != null) return -1
        if (rightStart != null) return 1
        val titleOrder = naturalCompare(left.title, right.title)
        if (titleOrder != 0) return titleOrder
        return left.id.compareTo(right.id)
    }

    /**
     * Id of the trailing section that days() builds for saved sets with no festival day.
     */
    const val NO_DAY_ID: String = "lineup-no-day"
}
