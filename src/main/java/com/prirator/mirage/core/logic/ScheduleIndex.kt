/*
 * Builds lookup maps over a festival pack and its schedule, all at construction, so screens can
 * resolve sets, stages, days, artists, time spans and the friends at a set without rescanning
 * lists. Property initializers run top to bottom, so later maps such as spansBySetId read daysById
 * and allSets once they are already filled. The query methods only read those maps and return null
 * or an empty list for unknown ids.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.TimeSpan
import com.prirator.mirage.core.model.Artist
import com.prirator.mirage.core.model.FestivalDay
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.Stage

import java.time.Instant

/**
 * Read-side index over a festival [Schedule] and its [Pack], built once per instance.
 *
 * When the lineup source is not the schedule, [allSets] holds sets derived from the pack
 * lineup's acts. [setOrAct], [stageName], [dayLabel] and [setsByArtistId] use those sets and the
 * lineup's stage names and day labels as fallbacks; [setsByStageId], [artistsBySetId] and
 * [placedStage] stay schedule-only.
 */
class ScheduleIndex(val pack: Pack, val schedule: Schedule) {
  /**
   * Computed once, this flag decides both which sets fill allSets and whether lineup spans are
   * added after the schedule spans.
   */
  private val fromSchedule = PackLineupLogic.source(pack, schedule) == LineupSource.Schedule

  /** The schedule's sets, or the lineup-derived sets when the lineup source is not the schedule. */
  val allSets: List<FestivalSet> = if (fromSchedule) {
    schedule.sets
  } else {
    (pack.lineup?.acts ?: emptyList()).map { it.asSet() }
  }

  /**
   * associate keeps the last entry on a duplicate id, unlike the buildMap maps below, which keep
   * the first.
   */
  private val lineupStageNames: Map<String, String> =
    (pack.lineup?.stages ?: emptyList()).associate { it.id to it.name }

  private val lineupDayLabels: Map<String, String> =
    (pack.lineup?.days ?: emptyList()).associate { it.id to it.label }

  // The id maps below keep the first entry on duplicate ids.
  private val allSetsById: Map<String, FestivalSet> = buildMap {
    for (set in allSets) putIfAbsent(set.id, set)
  }

  val stagesById: Map<String, Stage> = buildMap {
    for (stage in pack.stages) putIfAbsent(stage.id, stage)
  }
  val daysById: Map<String, FestivalDay> = buildMap {
    for (day in pack.days) putIfAbsent(day.id, day)
  }
  val artistsById: Map<String, Artist> = buildMap {
    for (artist in schedule.artists) putIfAbsent(artist.id, artist)
  }
  /**
   * Holds only schedule sets, so a lineup-derived set id resolves through setOrAct but not here.
   */
  val setsById: Map<String, FestivalSet> = buildMap {
    for (set in schedule.sets) putIfAbsent(set.id, set)
  }

  /**
   * Resolved [TimeSpan] per set id. A scheduled set with a start but no end ends at the next
   * later start on the same stage and day, else at its day's end; sets without a start get no
   * span. For lineup-derived sets, only those with both a start and an end are added, and only
   * for ids the schedule didn't already cover.
   */
  val spansBySetId: Map<String, TimeSpan> = buildMap {
    // Sorted start times per (stage id, day id), for the next-same-stage lookup below.
    val startsByStage = HashMap<Pair<String, String>, MutableList<Instant>>()
    // Sets without a start add nothing here, so they never act as another set's handoff point.
    for (set in schedule.sets) {
      set.startsAt?.let {
        startsByStage.getOrPut(set.stageId to set.dayId) { mutableListOf() }.add(it)
      }
    }
    // Each list is sorted ascending before the lookup pass below reads it.
    for (array in startsByStage.values) array.sort()

    for (set in schedule.sets) {
      val start = set.startsAt ?: continue
      // An explicit end is kept even if it runs past the next start on the same stage.
      if (set.endsAt != null) {
        put(set.id, TimeSpan(start, set.endsAt))
        continue
      }
      val sameStage = startsByStage[set.stageId to set.dayId]
      // handoff is null when this stage and day has no list; for example, with starts 18:00 and
      // 19:30, an open-ended 18:00 set ends at 19:30 when nextStrictlyAfter yields that start.
      val handoff = sameStage?.let { nextStrictlyAfter(it, start) }
      // With no handoff and no known day end, the set gets no span, so isPast reports false,
      // friendsAtSet returns empty and nowAndNext skips it.
      val fallbackEnd = handoff ?: daysById[set.dayId]?.endsAt ?: continue
      put(set.id, TimeSpan(start, fallbackEnd))
    }
    // Lineup-derived sets never get a handoff end; they only fill ids left uncovered.
    if (!fromSchedule) {
      for (set in allSets) {
        val start = set.startsAt ?: continue
        val end = set.endsAt ?: continue
        putIfAbsent(set.id, TimeSpan(start, end))
      }
    }
  }

  /** Scheduled sets grouped by stage id, in schedule order. */
  val setsByStageId: Map<String, List<FestivalSet>> = run {
    val dict = HashMap<String, MutableList<FestivalSet>>()
    // Keyed by stage alone, so one list mixes every day's sets for that stage.
    for (set in schedule.sets) dict.getOrPut(set.stageId) { mutableListOf() }.add(set)
    dict
  }

  /** Performing artists for a set, resolved through [artistsById] in the set's own `artistIds` order. */
  val artistsBySetId: Map<String, List<Artist>> = buildMap {
    for (set in schedule.sets) {
      // Unknown artist ids are dropped, so a set whose artists are all unknown maps to an empty
      // list rather than being absent.
      put(set.id, set.artistIds.mapNotNull { artistsById[it] })
    }
  }

  /** Sets from [allSets] per artist id, each list sorted with [artistSetComparator]. */
  val setsByArtistId: Map<String, List<FestivalSet>> = run {
    val dict = HashMap<String, MutableList<FestivalSet>>()
    for (set in allSets) {
      // distinct keeps a set that lists the same artist twice from appearing twice in that
      // artist's list.
      for (artistId in set.artistIds.distinct()) {
        dict.getOrPut(artistId) { mutableListOf() }.add(set)
      }
    }
    // Sorting happens once here, so sets() returns already-ordered lists.
    dict.mapValues { (_, sets) -> sets.sortedWith(artistSetComparator) }
  }

  fun span(setId: String): TimeSpan? = spansBySetId[setId]

  fun setOrAct(setId: String): FestivalSet? = allSetsById[setId]

  /** Stage name for a set, falling back to the lineup's stage names. */
  fun stageName(set: FestivalSet): String? = stagesById[set.stageId]?.name ?: lineupStageNames[set.stageId]

  /** Day label for a day id, falling back to the lineup's day labels. */
  fun dayLabel(dayId: String): String? = daysById[dayId]?.label ?: lineupDayLabels[dayId]

  fun dayLabel(set: FestivalSet): String? = dayLabel(set.dayId)

  /**
   * Unlike stageName, there is no lineup fallback, so a stage known only from the lineup gives
   * null.
   */
  fun placedStage(set: FestivalSet): Stage? = stagesById[set.stageId]

  /** True once a set's resolved end is at or before `now`; sets without a span are never past. */
  fun isPast(setId: String, now: Instant): Boolean {
    val span = spansBySetId[setId] ?: return false
    // An end equal to now counts as past: with an end of 20:00 and now at 20:00, this returns
    // true.
    return !span.end.isAfter(now)
  }

  /** Friends in the zone of the set's stage whose position time falls within the set's span. */
  fun friendsAtSet(set: FestivalSet, friendsByZone: Map<String, List<FriendPosition>>): List<FriendPosition> {
    val span = spansBySetId[set.id] ?: return emptyList()
    // A set whose stage is unknown or has no zone has no friends.
    val zoneId = stagesById[set.stageId]?.zoneId ?: return emptyList()
    return (friendsByZone[zoneId] ?: emptyList()).filter { span.contains(it.at) }
  }

  /**
   * The fallback covers sets missing from the schedule, but artistsById still only holds schedule
   * artists.
   */
  fun artists(set: FestivalSet): List<Artist> =
    artistsBySetId[set.id] ?: set.artistIds.mapNotNull { artistsById[it] }

  fun sets(artistId: String): List<FestivalSet> = setsByArtistId[artistId] ?: emptyList()
}
