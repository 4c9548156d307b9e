/*
 * Stateless helpers that turn a ScheduleIndex, or a pack and its schedule, into what screens show:
 * friends bucketed by zone, each stage's current and next set, a default day, and one day's
 * lineup. nowAndNext takes its spans from the index, so it follows the index's end-time rules.
 * groupFriendsByZone builds the zone map that ScheduleIndex.friendsAtSet expects.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.TimeSpan
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.SetKind

import java.time.Instant

object ScheduleLogic {
  /** Buckets friend positions by `zoneId`; positions without a zone are dropped. */
  fun groupFriendsByZone(friends: List<FriendPosition>): Map<String, List<FriendPosition>> {
    val dict = HashMap<String, MutableList<FriendPosition>>()
    for (position in friends) {
      val zoneId = position.zoneId ?: continue
      dict.getOrPut(zoneId) { mutableListOf() }.add(position)
    }
    return dict
  }

  /**
   * Current and next set for every stage that has either. The current set is the earliest-starting
   * set whose span contains [now]; the next set is the earliest set starting after [now], limited to
   * the day containing [now] when there is one. Sorted by distance when on grounds and both
   * distances are known, otherwise by stage name. Empty once the pack has ended.
   */
  fun nowAndNext(index: ScheduleIndex, userCoordinate: Coordinate?, isOnGrounds: Boolean, now: Instant): List<StageNowNext> {
    val pack = index.pack
    val festivalDays = pack.endsAt
    // At exactly the pack's end instant the result is already empty.
    if (festivalDays != null && !now.isBefore(festivalDays)) return emptyList()
    // If days overlap, the first listed day wins; between days this is null, and the next set is
    // then not limited to any day.
    val currentDay = pack.days.firstOrNull { TimeSpan(it.startsAt, it.endsAt).contains(now) }
    val today = currentDay?.id
    val result = mutableListOf<StageNowNext>()
    for (stage in pack.stages) {
      // Only scheduled sets are read, so lineup-derived sets never show as now or next.
      val stageSets = index.setsByStageId[stage.id] ?: emptyList()
      // Sets without a resolved span are skipped.
      val current = stageSets.mapNotNull { set ->
        val span = index.span(set.id) ?: return@mapNotNull null
        if (span.contains(now)) set to span else null
      }.minByOrNull { it.second.start }
      val upNext = stageSets
        .mapNotNull { set ->
          val span = index.span(set.id) ?: return@mapNotNull null
          if (span.contains(now)) return@mapNotNull null
          // A set starting at or before now but not containing it has already finished, so it
          // cannot be next.
          if (!span.start.isAfter(now)) return@mapNotNull null
          if (today != null && set.dayId != today) return@mapNotNull null
          set to span
        }
        .minByOrNull { it.second.start }
      // Stages with neither a current nor a next set are left out.
      if (current == null && upNext == null) continue
      // Distance is null when off grounds or when no user position is known.
      val distanceM = if (isOnGrounds && userCoordinate != null) Geometry.distance(userCoordinate, stage.coordinate) else null
      result.add(StageNowNext(stage, now = current?.first, next = upNext?.first, distanceM = distanceM))
    }
    return result.sortedWith { a, b ->
      val adist = a.distanceM
      val bdist = b.distanceM
      // A missing or equal distance on either side falls back to name order.
      if (adist != null && bdist != null && adist != bdist) {
        adist.compareTo(bdist)
      } else {
        naturalCompare(a.stage.name, b.stage.name)
      }
    }
  }

  /**
   * The day whose span contains [now], else the first day that starts after [now], else the
   * first day. Null only when the pack has no days.
   */
  fun defaultDayID(pack: Pack, now: Instant): String? {
    pack.days.firstOrNull { TimeSpan(it.startsAt, it.endsAt).contains(now) }?.let { return it.id }
    // With days Fri and Sat, a time before Fri picks Fri here, and a time after Sat ends falls
    // through to Fri below.
    pack.days.firstOrNull { it.startsAt.isAfter(now) }?.let { return it.id }
    return pack.days.firstOrNull()?.id
  }

  /**
   * The schedule's sets for [dayID], optionally narrowed to [kindFilter]: timed sets grouped by
   * stage in pack stage order, each group sorted by start time then title, and untimed sets
   * sorted by title.
   */
  fun lineup(pack: Pack, schedule: Schedule, dayID: String, kindFilter: SetKind?): DayLineup {
    // A null kindFilter keeps every kind.
    val filtered = schedule.sets.filter { it.dayId == dayID && (kindFilter == null || it.kind == kindFilter) }
    val timeScheduled = filtered.filter { it.startsAt != null }
    val orderless = filtered.filter { it.startsAt == null }.sortedWith { a, b -> naturalCompare(a.title, b.title) }
    val byStage = timeScheduled.groupBy { it.stageId }
    // Groups follow pack stage order, and timed sets whose stage id is not in pack.stages appear
    // in no group and not in orderless.
    val groups = pack.stages.mapNotNull { stage ->
      val sets = byStage[stage.id]
      if (sets.isNullOrEmpty()) return@mapNotNull null
      val sorted = sets.sortedWith { a, b ->
        val timeOrder = (a.startsAt ?: Instant.MAX).compareTo(b.startsAt ?: Instant.MAX)
        if (timeOrder != 0) timeOrder else naturalCompare(a.title, b.title)
      }
      StageLineupGroup(stage, sorted)
    }
    return DayLineup(groups = groups, orderless = orderless)
  }
}
