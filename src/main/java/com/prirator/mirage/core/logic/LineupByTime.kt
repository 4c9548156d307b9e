/*
 * Pure functions turn a pack and its schedule into ordered lineups and live-status values for one
 * day. lineup and actLineup order sets by start time, then stage name, title and id through
 * naturalCompare. That chain makes the order fully determined even when several sets share a
 * start. orderedStages, stageDistanceM and yourNextSet use the user's position only when they are
 * on the grounds (and, for the first two, the festival is live); otherwise they fall back to the
 * stored order or null. The time helpers take now from the caller, so the same instant always
 * gives the same result, and no state is kept between calls.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.TimeSpan
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.SetKind
import com.prirator.mirage.core.model.Stage
import java.time.Instant

object LineupByTime {

    fun lineup(
        pack: Pack,
        schedule: Schedule,
        dayID: String,
        kindFilter: SetKind?,
    ): TimeLineup {
        // A set whose stageId has no stage in the pack compares with an empty stage name instead
        // of failing.
        val stageNameByID = pack.stages.associate { it.id to it.name }
        val sets = schedule.sets.filter {
            it.dayId == dayID && (kindFilter == null || it.kind == kindFilter)
        }
        // Splitting first lets the comparator below use !! on startsAt, and keeps sets without a
        // time out of the chronological list.
        val (timed, untimed) = sets.partition { it.startsAt != null }

        val sortedTimed = timed.sortedWith { a, b ->
            val ka = a.startsAt!!
            val kb = b.startsAt!!
            val t = ka.compareTo(kb)
            if (t != 0) return@sortedWith t
            val na = stageNameByID[a.stageId] ?: ""
            val nb = stageNameByID[b.stageId] ?: ""
            val s = naturalCompare(na, nb)
            if (s != 0) return@sortedWith s
            val ta = naturalCompare(a.title, b.title)
            if (ta != 0) return@sortedWith ta
            // The id is the final tie-break, so two sets share a position only if they have the
            // same id.
            a.id.compareTo(b.id)
        }

        // Untimed sets have no start to order by, so they sort by title and then id alone.
        val sortedUntimed = untimed.sortedWith { a, b ->
            val s = naturalCompare(a.title, b.title)
            if (s != 0) return@sortedWith s
            a.id.compareTo(b.id)
        }

        return TimeLineup(sets = sortedTimed, tba = sortedUntimed)
    }

    fun actLineup(day: ActDay): TimeLineup {
        val timed = mutableListOf<Pair<FestivalSet, String>>()
        // Each act is paired with its group's stage name so the sort can use it; a group with a
        // null stage contributes an empty name.
        day.stages.forEach { group ->
            val stageName = group.stage?.name ?: ""
            group.acts.forEach { act -> timed.add(act.asSet() to stageName) }
        }
        // Timed sets first by start, sets without a start last.
        val sortedTimed = timed.sortedWith { lhs, rhs ->
            val a = lhs.first
            val na = lhs.second
            val b = rhs.first
            val nb = rhs.second
            val ka = a.startsAt
            val kb = b.startsAt
            val t = when {
                ka != null && kb != null -> ka.compareTo(kb)
                ka == null && kb != null -> 1
                ka != null && kb == null -> -1
                else -> 0
            }
            if (t != 0) return@sortedWith t
            val s = naturalCompare(na, nb)
            if (s != 0) return@sortedWith s
            val ta = naturalCompare(a.title, b.title)
            if (ta != 0) return@sortedWith ta
            a.id.compareTo(b.id)
        }.map { it.first }
        // Unlike in lineup, untimed entries keep the order day.untimed gives them and are not
        // sorted.
        val untimed = day.untimed
            .map { it.asSet() }
        return TimeLineup(sets = sortedTimed, tba = untimed)
    }

    fun orderedStages(
        lineup: DayLineup,
        userCoordinate: Coordinate?,
        isOnGrounds: Boolean,
        isLive: Boolean,
    ): List<StageLineupGroup> {
        // If any of the three conditions fails, the stored stage order is returned unchanged.
        if (!isLive || !isOnGrounds || userCoordinate == null) {
            return lineup.stages
        }
        return lineup.stages.sortedWith { a, b ->
            val da = Geometry.distance(userCoordinate, a.stage.coordinate)
            val db = Geometry.distance(userCoordinate, b.stage.coordinate)
            val c = da.compareTo(db)
            // Stages at exactly the same distance fall back to name order, so the result does not
            // depend on input order.
            if (c != 0) return@sortedWith c
            naturalCompare(a.stage.name, b.stage.name)
        }
    }

    fun stageDistanceM(
        stage: Stage,
        userCoordinate: Coordinate?,
        isOnGrounds: Boolean,
        isLive: Boolean,
    ): Double? {
        if (!isLive || !isOnGrounds || userCoordinate == null) return null
        return Geometry.distance(userCoordinate, stage.coordinate)
    }

    fun formatDistance(distanceM: Double): String {
        // For example, 850.0 is shown in metres through Walk.metres, while 1000.0 and above go to
        // compactDistance.
        if (distanceM < 1000.0) {
            return "${Walk.metres(distanceM)} m"
        }
        return ScheduleFormatters.compactDistance(distanceM)
    }

    fun yourNextSet(
        index: ScheduleIndex,
        savedIds: Set<String>,
        userCoordinate: Coordinate?,
        isOnGrounds: Boolean,
        now: Instant,
    ): NextSavedSet? {
        if (savedIds.isEmpty()) return null
        val pack = index.pack
        // Once now reaches pack.endsAt there is never a next set, even if days remain in the list.
        if (pack.endsAt?.let { !now.isBefore(it) } == true) return null
        // The day in progress, otherwise the earliest day still to come.
        val liveDay = pack.days.firstOrNull { TimeSpan(it.startsAt, it.endsAt).contains(now) }
            ?: pack.days.filter { it.startsAt.isAfter(now) }
                .minByOrNull { it.startsAt }
            ?: return null

        // Saved ids that setOrAct cannot resolve are silently dropped.
        val followed = savedIds.mapNotNull { index.setOrAct(it) }
        val next = followed
            .filter { it.dayId == liveDay.id && it.startsAt != null && it.startsAt!!.isAfter(now) }
            .minWithOrNull { a, b ->
                val ka = a.startsAt!!
                val kb = b.startsAt!!
                val t = ka.compareTo(kb)
                if (t != 0) return@minWithOrNull t
                val ta = naturalCompare(a.title, b.title)
                if (ta != 0) return@minWithOrNull ta
                a.id.compareTo(b.id)
            } ?: return null

        // The filter guarantees a positive delta, so 61,000 ms becomes (61,000 + 59,999) / 60,000
        // = 2 minutes.
        val deltaMs = java.time.Duration.between(now, next.startsAt!!).toMillis()
        // Round up to whole minutes, at least one.
        val minutesUntilStart = ((deltaMs + 59_999L) / 60_000L).toInt().coerceAtLeast(1)

        // This stays null when the user is off the grounds, has no coordinate, or placedStage
        // finds no stage for the set.
        var distanceMinutes: Int? = null
        if (isOnGrounds && userCoordinate != null) {
            val stage = index.placedStage(next)
            if (stage != null) {
                val meters = Geometry.distance(userCoordinate, stage.coordinate)
                distanceMinutes = Walk.minutes(meters)
            }
        }

        return NextSavedSet(
            set = next,
            stageName = index.stageName(next),
            minutesUntilStart = minutesUntilStart,
            walkMinutes = distanceMinutes,
        )
    }

    fun startsInText(minutesUntilStart: Int): String {
        // For example, 0 is shown as "Starts in 1 min", 120 as "Starts in 2 h" and 125 as "Starts
        // in 2 h 5 min".
        val m = maxOf(1, minutesUntilStart)
        if (m < 60) return "Starts in $m min"
        val h = m / 60
        val rem = m % 60
        if (rem == 0) return "Starts in $h h"
        return "Starts in $h h $rem min"
    }

    fun setProgress(span: TimeSpan, now: Instant): Float {
        val total = java.time.Duration.between(span.start, span.end).toMillis()
        // A zero or reversed span would make the division meaningless, so it reports no progress.
        if (total <= 0) return 0f
        val elapsed = java.time.Duration.between(span.start, now).toMillis().toDouble()
        val ratio = elapsed / total.toDouble()
        // Before the start the ratio is negative and clamps to 0; after the end it clamps to 1. A
        // 90-minute span at 45 minutes gives 0.5.
        return ratio.toFloat().coerceIn(0f, 1f)
    }

    fun isPlayingNow(index: ScheduleIndex, setId: String, isLive: Boolean, now: Instant): Boolean {
        // Outside live mode, or after the pack has ended, this is false even if the set's span
        // contains now.
        if (!isLive || index.pack.endsAt?.let { !now.isBefore(it) } == true) return false
        val span = index.span(setId) ?: return false
        return span.contains(now)
    }
}
