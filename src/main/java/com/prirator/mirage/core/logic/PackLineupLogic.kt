/*
 * Turns a pack lineup into ordered days and picks the day to open first. source chooses where acts
 * come from. days groups acts by declared day, adds a trailing NO_DAY_ID day for acts with no
 * known day, and lets day build each day's stage groups and untimed list. defaultDayId chooses
 * among the days that days returned.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.TimeSpan
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.model.Act
import com.prirator.mirage.core.model.FestivalDay
import com.prirator.mirage.core.model.LineupDay
import com.prirator.mirage.core.model.LineupStage
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.PackLineup
import com.prirator.mirage.core.model.Schedule
import java.time.Instant
import java.time.format.DateTimeFormatter

object PackLineupLogic {
    const val NO_DAY_ID = "lineup-no-day"

    /**
     * Schedule sets win unless the pack id passes isGatheringId; after that, a lineup with at
     * least one act wins; otherwise None.
     */
    fun source(
        pack: Pack,
        schedule: Schedule,
    ): LineupSource =
        if (!isGatheringId(pack.id) && schedule.sets.isNotEmpty()) {
            LineupSource.Schedule
        } else if (pack.lineup?.acts.orEmpty().isNotEmpty()) {
            LineupSource.PackLineup
        } else {
            LineupSource.None
        }

    fun days(lineup: PackLineup): List<ActDay> {
        val stagesById: Map<String?, LineupStage> = lineup.stages.associateBy { it.id }
        // Known stages sort by order, then by natural name order; unknown stages go last.
        val stageComparator =
            Comparator<LineupStage?> { left, right ->
                if (left != null && right != null) {
                    if (left.order != right.order) {
                        left.order.compareTo(right.order)
                    } else {
                        naturalCompare(left.name, right.name)
                    }
                } else {
                    // compareValues ranks false before true, so non-null stages come first and two
                    // nulls tie.
                    compareValues(left == null, right == null)
                }
            }
        val knownDayIds = lineup.days.map { it.id }.toSet()
        // Acts with a null dayId, or one naming no declared day, share the null key.
        val actsByDay = lineup.acts.groupBy { act -> act.dayId?.takeIf { it in knownDayIds } }

        // Sorted by date then id, with null dates first; declared days that have no acts are
        // dropped.
        val declaredDays =
            lineup.days
                .sortedWith(compareBy<LineupDay> { it.date }.thenBy { it.id })
                .mapNotNull { day ->
                    actsByDay[day.id]?.let { acts ->
                        day(stagesById, stageComparator, day.id, day.label, day.date, acts)
                    }
                }
        val unassignedDay =
            actsByDay[null]?.let { acts ->
                day(stagesById, stageComparator, NO_DAY_ID, "Day to be announced", null, acts)
            }

        return declaredDays + listOfNotNull(unassignedDay)
    }

    private fun day(
        stagesById: Map<String?, LineupStage>,
        stageComparator: Comparator<LineupStage?>,
        id: String,
        label: String,
        date: String?,
        acts: List<Act>,
    ): ActDay {
        // Only startsAt decides timing, so an act with just an end counts as untimed.
        val (timed, untimed) = acts.partition { it.startsAt != null }
        // A missing or unknown stageId resolves to a null stage, grouped once and placed last.
        // Acts sort by start, then by end with missing ends last, then by name: of two acts
        // starting together, the one with an end lists first.
        val stages =
            timed
                .groupBy { stagesById[it.stageId] }
                .toList()
                .sortedWith { left, right -> stageComparator.compare(left.first, right.first) }
                .map { (stage, stageActs) ->
                    ActStageGroup(
                        stage = stage,
                        acts =
                            stageActs.sortedWith(
                                compareBy<Act> { it.startsAt }
                                    .thenComparator { left, right ->
                                        nullsLast<Instant>().compare(left.endsAt, right.endsAt)
                                    }
                                    .thenComparator { left, right -> naturalCompare(left.name, right.name) },
                            ),
                    )
                }
        // Untimed acts stay ungrouped but follow stage order, then name.
        val unassignedActs =
            untimed.sortedWith { left, right ->
                val stageOrder = stageComparator.compare(stagesById[left.stageId], stagesById[right.stageId])
                if (stageOrder != 0) stageOrder else naturalCompare(left.name, right.name)
            }
        return ActDay(id, label, date, stages, unassignedActs)
    }

    fun defaultDayId(
        days: List<ActDay>,
        packDays: List<FestivalDay>,
        now: Instant,
        timeZone: String,
    ): String? {
        val dayIds = days.map { it.id }.toSet()

        // Only a pack day that contains now and matches a built day can win here; if none does,
        // the act check is skipped and the date fallbacks apply.
        if (packDays.isNotEmpty()) {
            packDays.firstOrNull { day ->
                TimeSpan(day.startsAt, day.endsAt).contains(now) && day.id in dayIds
            }?.let { return it.id }
        } else {
            days.firstOrNull { day ->
                day.id != NO_DAY_ID &&
                    (day.stages.flatMap { it.acts } + day.untimed).any { act ->
                        val startsAt = act.startsAt
                        val endsAt = act.endsAt
                        // Start is inclusive and end exclusive, so an act ending exactly now no
                        // longer counts.
                        startsAt != null &&
                            endsAt != null &&
                            !now.isBefore(startsAt) &&
                            now.isBefore(endsAt)
                    }
            }?.let { return it.id }
        }

        val today = DateTimeFormatter.ISO_LOCAL_DATE.format(now.atZone(ScheduleFormatters.zoneId(timeZone)))
        days.firstOrNull { it.date == today }?.let { return it.id }
        // today is now's ISO date in timeZone, and string comparison follows calendar order for
        // ISO dates; with days sorted by date, this is the next upcoming day.
        days.firstOrNull { it.date != null && it.date > today }?.let { return it.id }
        // Otherwise the first day, or null when there are none.
        return days.firstOrNull()?.id
    }
}
