/*
 * Estimates the time spent at each set by overlapping zone visits with the set's span. span fixes
 * the interval, and compute maps stages to zones and sums the visit overlaps for each set. Every
 * input set yields exactly one WatchedSet, in input order.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.model.FestivalDay
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Stage

/** Which scheduled sets were watched, judged from the time spent in each stage's zone. */
object SetsWatched {
    /** A stay of at least this many seconds counts as watched whatever the set's length. */
    const val MINIMUM_S = 600.0

    /**
     * A set's span: its own end if published, otherwise the start of the next set on the same
     * stage and day, otherwise the end of its day. Null without a start or any end.
     */
    fun span(set: FestivalSet, sets: List<FestivalSet>, days: List<FestivalDay>): TimeSpan? {
        val start = set.startsAt ?: return null
        set.endsAt?.let { return TimeSpan(start, it) }
        // Only strictly later starts on the same stage and day count, so a set sharing this start
        // time is not taken as this set's end.
        val end = sets
            .filter { it.stageId == set.stageId && it.dayId == set.dayId }
            .mapNotNull { it.startsAt }
            .filter { it > start }
            .minOrNull()
            ?: days.firstOrNull { it.id == set.dayId }?.endsAt
            ?: return null
        return TimeSpan(start, end)
    }

    /**
     * The seconds of each set spent in its stage's zone. A set is *watched* when that time is
     * positive and reaches [MINIMUM_S] or half the set's span.
     */
    fun compute(
        visits: List<Visit>,
        sets: List<FestivalSet>,
        stages: List<Stage>,
        days: List<FestivalDay>,
    ): List<WatchedSet> {
        val zoneByStage = HashMap<String, String>()
        // With duplicate stage ids, the first stage's zone wins.
        for (stage in stages) zoneByStage.putIfAbsent(stage.id, stage.zoneId)
        return sets.map { set ->
            val span = span(set, sets, days)
            val zone = zoneByStage[set.stageId]
            // Without a span or a zone, the set reports 0 seconds and is unwatched.
            if (span == null || zone == null) return@map WatchedSet(set, 0.0, false)
            val seconds = visits
                .filter { it.zoneId == zone }
                .sumOf { it.span.overlap(span) }
            // For a 3600 s set the bar is 600 s, since MINIMUM_S is below half of 1800. For a 900
            // s set the bar is 450 s. The positive check stops a zero-length span from counting as
            // watched with no time spent at all.
            WatchedSet(set, seconds, seconds > 0 && (seconds >= MINIMUM_S || seconds >= span.duration / 2))
        }
    }
}
