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
import com.prirator.mirage.core.model.Act
import com.prirator.mirage.core.model.FestivalSet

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
      result.add(StageNowNext(stage, nowSet = current?.first, nextSet = upNext?.first, distanceM = distanceM))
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
    return DayLineup(stages = groups, tba = orderless)
  }
}

/*
 * Ordering and lookup helpers for festival schedules: a comparator for an artist's sets, a
 * conversion that lets acts be handled as sets, an upper-bound search over sorted instants, and a
 * natural string comparison. The comparator uses naturalCompare as its title tiebreak, so numbered
 * titles sort the same way everywhere.
 */
// Sets with a start come first, by start then title; the rest by title.
internal val artistSetComparator = Comparator<FestivalSet> { a, b ->
    val start1 = a.startsAt
    val start2 = b.startsAt
    when {
        start1 != null && start2 != null -> {
            val cmp = start1.compareTo(start2)
            if (cmp != 0) cmp else naturalCompare(a.title, b.title)
        }

        // A set with a start sorts before one without, whatever the titles.
        start1 != null -> -1
        start2 != null -> 1
        else -> naturalCompare(a.title, b.title)
    }
}

/** An act as a set with music kind, so acts share the code path for times,
 * spans and joins. Missing stage and day ids become empty strings. */
internal fun Act.asSet() = FestivalSet(
    id, stageId ?: "", dayId ?: "", SetKind.music,
    name, artistIds, null, startsAt, endsAt,
)

/** Smallest element strictly after [target] in a sorted list; null if none. */
internal fun nextStrictlyAfter(sorted: List<Instant>, target: Instant): Instant? {
    // binary search for the upper bound
    var lo = 0
    // hi starts at size, so an empty list or a target at or past the last element leaves lo at
    // size and returns null.
    var hi = sorted.size
    while (lo < hi) {
        // ushr keeps the midpoint non-negative even if lo + hi overflows Int.
        val mid = (lo + hi) ushr 1
        // Elements equal to target move lo past them, which makes the result strictly after it:
        // [10, 20, 20, 30] with target 20 returns 30.
        if (sorted[mid].isAfter(target)) hi = mid else lo = mid + 1
    }
    return if (lo < sorted.size) sorted[lo] else null
}

/** Natural string comparison.
 * Compares maximal digit runs as numbers, so "Stage 9" < "Stage 10" instead of
 * a raw sort's "Stage 10" < "Stage 9". Digit runs compare by significant length,
 * then digit by digit, then by leading-zero count ("09" > "9"). Non-digit
 * characters compare by case-insensitive code-unit order. Ties fall back to
 * length, then plain string order. */
internal fun naturalCompare(a: String, b: String): Int {
    var ia = 0
    var ib = 0
    while (ia < a.length && ib < b.length) {
        val ca = a[ia]
        val cb = b[ib]
        if (ca.isDigit() && cb.isDigit()) {
            var ea = ia
            while (ea < a.length && a[ea].isDigit()) ea++
            var eb = ib
            while (eb < b.length && b[eb].isDigit()) eb++
            var sa = ia
            // An all-zero run such as "000" ends with sa == ea and zero significant digits, so it
            // equals "0" in value.
            while (sa < ea && a[sa] == '0') sa++
            var sb = ib
            while (sb < eb && b[sb] == '0') sb++
            val sigA = ea - sa
            val sigB = eb - sb
            // More significant digits means a larger number: "100" against "99" compares 3 to 2.
            if (sigA != sigB) return sigA.compareTo(sigB)
            for (i in 0 until sigA) {
                // Runs of equal significant length compare numerically when compared digit by
                // digit.
                val cmp = a[sa + i].compareTo(b[sb + i])
                if (cmp != 0) return cmp
            }
            // Equal value: shorter leading-zero run first ("09" > "9")
            val aZeros = sa - ia
            val bZeros = sb - ib
            if (aZeros != bZeros) return aZeros.compareTo(bZeros)
            ia = ea
            ib = eb
        } else {
            val cmp = ca.lowercaseChar().compareTo(cb.lowercaseChar())
            if (cmp != 0) return cmp
            ia += 1
            ib += 1
        }
    }
    // A string that is a prefix of the other sorts first, so "Stage" comes before "Stage 2".
    val lenCmp = a.length.compareTo(b.length)
    if (lenCmp != 0) return lenCmp
    // Strings equal up to here, such as "a" and "A", still get a fixed order, so the result is
    // zero only for identical strings.
    return a.compareTo(b)
}
