/*
 * Builds the data for a friend's profile screen during a festival. It works out the festival phase
 * from the pack's start and end, then picks which sections to show for that phase. It also
 * assembles each section: the friend's current location card, their upcoming saved sets grouped by
 * day, time and sets shared with the current user, sets the friend watched, and an explanation of
 * the sharing level. Every function is stateless and reads schedule data from a ScheduleIndex
 * supplied by the caller, while the phase from phase() feeds visibleSections() and setsCaught().
 * Day grouping follows one pattern: known days in a fixed order, then a trailing "Day to be
 * announced" bucket for sets whose dayId matches no day.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.TimeSpan
import com.prirator.mirage.core.Visits
import com.prirator.mirage.core.model.FestivalDay
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.FriendWatchedSet
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.PersonLevel
import com.prirator.mirage.core.model.TraceEvent
import java.time.Duration
import java.time.Instant

object FriendProfileLogic {
    /**
     * Upcoming applies strictly before startsAt, and Ended applies once now reaches endsAt
     * inclusively. A null endsAt keeps the festival Live indefinitely after it starts. Example:
     * startsAt 10:00, endsAt 22:00, now 22:00 gives Ended.
     */
    fun phase(pack: Pack, now: Instant): FestivalPhase {
        if (now < pack.startsAt) return FestivalPhase.Upcoming
        pack.endsAt?.let { if (now >= it) return FestivalPhase.Ended }
        return FestivalPhase.Live
    }

    /**
     * Each phase has a fixed section order, and a section appears only when its flag is true. A
     * null phase hides everything, Upcoming can only show UpNext, and Ended drops Now and UpNext.
     */
    fun visibleSections(
        phase: FestivalPhase?,
        hasNow: Boolean,
        hasUpNext: Boolean,
        hasYouTwo: Boolean,
        hasSetsCaught: Boolean,
    ): List<ProfileSectionKind> = when (phase) {
        null -> emptyList()
        FestivalPhase.Upcoming -> listOfNotNull(ProfileSectionKind.UpNext.takeIf { hasUpNext })
        FestivalPhase.Live -> listOfNotNull(
            ProfileSectionKind.Now.takeIf { hasNow },
            ProfileSectionKind.UpNext.takeIf { hasUpNext },
            ProfileSectionKind.YouTwo.takeIf { hasYouTwo },
            ProfileSectionKind.SetsCaught.takeIf { hasSetsCaught },
        )
        FestivalPhase.Ended -> listOfNotNull(
            ProfileSectionKind.YouTwo.takeIf { hasYouTwo },
            ProfileSectionKind.SetsCaught.takeIf { hasSetsCaught },
        )
    }

    /**
     * Returns null when the position has no zone or its zone id is not in the pack. Distance and
     * dwell text are both suppressed when ageSeconds marks the position as stale.
     */
    fun nowCard(
        friendId: String,
        position: FriendPosition,
        index: ScheduleIndex,
        now: Instant,
        historyEvents: List<TraceEvent>?,
        allPositions: Collection<FriendPosition>,
        rosterById: Map<String, ProfilePerson>,
        distanceMeters: Double?,
        ageSeconds: Double,
    ): ProfileNowCard? {
        val zoneId = position.zoneId ?: return null
        val zoneName = index.pack.zones.firstOrNull { it.id == zoneId }?.name ?: return null
        val stale = FriendsFormatting.isStale(ageSeconds)

        // The set currently playing on the zone's stage, earliest start first.
        val stage = index.pack.stages.firstOrNull { it.zoneId == zoneId }
        // Only the first stage whose zoneId matches is considered. Among its sets whose span
        // contains now, the earliest start wins, sets without a startsAt sort last, and ties break
        // on the lowercased title.
        var matchedSet: FestivalSet? = stage?.let { st ->
            index.setsByStageId[st.id].orEmpty()
                .filter { index.span(it.id)?.contains(now) == true }
                .minWithOrNull(compareBy({ it.startsAt ?: Instant.MAX }, { titleKey(it.title) }))
        }

        var untilText: String? = null
        matchedSet?.let { set ->
            val end = set.endsAt ?: index.span(set.id)?.end
            end?.let { untilText = "until ${ScheduleFormatters.timeString(it, index.pack.timeZone)}" }
        }

        var hereText: String? = null
        if (historyEvents != null && !stale) {
            // Only the most recent visit counts, and only when it is in the same zone as the
            // current position.
            val visit = Visits.visits(historyEvents, index.pack.zones).lastOrNull()
            if (visit != null && visit.zoneId == zoneId) {
                val effNow = maxOf(now, position.at)
                // The gap is the number of seconds from the end of that visit to the later of now
                // and the position timestamp. A gap over 900 seconds means the visit is too old to
                // describe the current stay.
                val gap = Duration.between(visit.span.end, effNow).toNanos() / 1_000_000_000.0
                if (gap <= 900.0) {
                    // Dwell time runs from the visit start to the later of now and the visit end,
                    // clamped at zero, and nothing is shown under 60 seconds. Example: visit 10:00
                    // to 10:20, now 10:25 gives 1500 s, which is passed to durationText.
                    val effective = maxOf(now, visit.span.end)
                    val age = Duration.between(visit.span.start, effective).toNanos() / 1_000_000_000.0
                    val t = maxOf(0.0, age)
                    if (t >= 60) hereText = "there ${ScheduleFormatters.durationText(t)}"
                }
            }
        }

        // Companions are other friends in the same zone who exist in rosterById; ids missing from
        // the roster are dropped. The list is deduplicated by id and sorted by name
        // case-insensitively, then by id.
        val companions = allPositions.filter { it.id != friendId && it.zoneId == zoneId }
            .mapNotNull { rosterById[it.id] }
            .distinctBy { it.id }
            .sortedWith(compareBy<ProfilePerson, String>(String.CASE_INSENSITIVE_ORDER) { it.name }.thenBy { it.id })

        val title = matchedSet?.title ?: zoneName
        val parts = mutableListOf<String>()
        var subtitle: String? = null
        // With a matched set, the subtitle leads with the stage name (or the zone name if there is
        // no stage), then the until and dwell texts. Without a set, the zone name is already the
        // title, so only the dwell text can appear. The subtitle stays null when there are no
        // parts.
        if (matchedSet != null) {
            parts += listOfNotNull(stage?.name ?: zoneName, untilText, hereText)
        } else {
            parts += listOfNotNull(hereText)
        }

        val headline =
            if (distanceMeters != null && !stale) "Now · ${FriendsFormatting.distance(distanceMeters)} away"
            else "Now"
        if (parts.isNotEmpty()) subtitle = parts.joinToString(" · ")

        return ProfileNowCard(
            headline = headline,
            title = title,
            subtitle = subtitle,
            set = matchedSet,
            companionFriends = companions,
            companionText = formatWithNames(companions)
        )
    }

    fun upNext(
        friendSavedSetIds: Collection<String>,
        mySavedSetIds: Set<String>,
        index: ScheduleIndex,
        now: Instant,
    ): List<ProfileUpNextDay> {
        // Unknown ids are dropped, duplicates are removed, and sets whose span has already ended
        // are excluded. Sets with no span are kept, because the span comparison yields null rather
        // than false.
        val sets = friendSavedSetIds.mapNotNull { index.setOrAct(it) }
            .distinctBy { it.id }
            .filter { set -> index.span(set.id)?.let { now < it.end } != false }
        if (sets.isEmpty()) return emptyList()

        val orderedDays = festivalDaysAscending(index)
        val dayIDs = orderedDays.map { it.first }.toSet()
        val groups = linkedMapOf<String, MutableList<FestivalSet>>()
        val dayless = mutableListOf<FestivalSet>()
        for (set in sets) {
            if (set.dayId in dayIDs) groups.getOrPut(set.dayId) { mutableListOf() }.add(set)
            else dayless += set
        }

        val out = mutableListOf<ProfileUpNextDay>()
        // Groups follow festivalDaysAscending order regardless of the order sets arrived in, and
        // days with no sets are skipped.
        for ((id, label) in orderedDays) {
            val daySets = groups[id] ?: continue
            if (daySets.isNotEmpty()) out += ProfileUpNextDay(id, label, upNextToRows(index, mySavedSetIds, daySets))
        }
        if (dayless.isNotEmpty()) {
            // Sets whose dayId matches no known day go into a trailing synthetic group with a
            // fixed id.
            out += ProfileUpNextDay("lineup-no-day", "Day to be announced", upNextToRows(index, mySavedSetIds, dayless))
        }
        return out
    }

    private fun upNextToRows(
        index: ScheduleIndex,
        savedSetIds: Set<String>,
        sets: List<FestivalSet>,
    ): List<ProfileUpNextRow> = sets.sortedWith(upNextOrder).map { set ->
        ProfileUpNextRow(set, ScheduleFormatters.compactStart(set, index.pack), index.stageName(set), set.id in savedSetIds)
    }

    fun youTwo(
        companionSeconds: Int?,
        friendSets: List<FriendWatchedSet>?,
        myUserId: String?,
        index: ScheduleIndex,
    ): ProfileYouTwo? {
        // Null or non-positive companion seconds count as absent. The raw seconds and their
        // formatted text are both passed on.
        val seconds = companionSeconds?.takeIf { it > 0 }
        val seconds2 = seconds?.let { MeLogic.formattedCompanionTime(it) }
        // Together means the friend watched the set with myUserId in its with list. Unknown set
        // ids are dropped and duplicates removed.
        val together = if (myUserId != null && friendSets != null) {
            friendSets.filter { myUserId in it.with }
                .mapNotNull { index.setOrAct(it.setId) }
                .distinctBy { it.id }
        } else emptyList()
        // Returns null only when there is neither companion time nor any shared set.
        if (seconds2 == null && together.isEmpty()) return null
        return ProfileYouTwo(seconds, seconds2, together)
    }

    fun setsCaught(
        friendSets: List<FriendWatchedSet>?,
        myUserId: String?,
        index: ScheduleIndex,
        now: Instant,
        rosterById: Map<String, ProfilePerson>,
        phase: FestivalPhase,
    ): ProfileSetsCaught? {
        if (friendSets.isNullOrEmpty()) return null
        val groups = linkedMapOf<String, MutableList<ProfileCaughtSetRow>>()
        val dayless = mutableListOf<ProfileCaughtSetRow>()
        val dayIDs = index.pack.days.map { it.id }.toSet()
        for (watched in friendSets) {
            val set = index.setOrAct(watched.setId) ?: continue
            // A set that is currently in progress shows "now" instead of its watched duration.
            val isNow = index.span(set.id)?.contains(now) == true
            val duration = if (isNow) "now" else MeLogic.formattedSetDuration(watched.seconds.toDouble())
            val row = ProfileCaughtSetRow(
                set,
                ScheduleFormatters.compactStart(set, index.pack),
                index.stageName(set),
                isNow,
                duration,
                buildCompanions(watched.with, myUserId, rosterById),
            )
            if (set.dayId in dayIDs) groups.getOrPut(set.dayId) { mutableListOf() }.add(row) else dayless += row
        }

        val days = mutableListOf<ProfileCaughtSetsDay>()
        // Unlike upNext, these days run newest first (descending startsAt, then id) and use pack
        // days only. Rows within each day use caughtSetOrder.
        for (day in index.pack.days.sortedWith(compareByDescending<FestivalDay> { it.startsAt }.thenBy { it.id })) {
            val rows = groups[day.id] ?: continue
            if (rows.isNotEmpty()) days += ProfileCaughtSetsDay(day.id, day.label, rows.sortedWith(caughtSetOrder))
        }
        if (dayless.isNotEmpty()) {
            days += ProfileCaughtSetsDay("lineup-no-day", "Day to be announced", dayless.sortedWith(caughtSetOrder))
        }
        if (days.isEmpty()) return null

        val total = days.sumOf { it.rows.size }
        val countText: String
        if (phase == FestivalPhase.Live) {
            // During Live, "N today" is used only when every caught row falls on the day whose
            // span contains now. Otherwise, or when no day contains now, the total is shown.
            // Example: 3 rows all today gives "3 today", while 3 today plus 1 earlier gives "4
            // sets".
            val currentDayID = index.pack.days.firstOrNull { TimeSpan(it.startsAt, it.endsAt).contains(now) }?.id
            val todayCount = days.firstOrNull { it.dayId == currentDayID }?.rows?.size ?: 0
            countText = if (todayCount > 0 && todayCount == total) "$todayCount today" else setCountText(total)
        } else {
            countText = setCountText(total)
        }
        return ProfileSetsCaught(countText, days)
    }

    fun sharingState(
        friendName: String,
        personLevel: PersonLevel,
        sharedGroups: List<Group>,
    ): PersonSharingState {
        val defaultFloor = personLevel.defaultLevel
        // An explicit personLevel.level is an override; without one, the default level applies.
        val isOverride = personLevel.level != null
        val effectiveLevel = personLevel.level ?: defaultFloor

        // Groups whose myLevel equals the default are named as its source, joined as "A", "A and
        // B", or "A, B and C".
        val floorGroups = sharedGroups.filter { it.myLevel == defaultFloor }
        val groupsPhrase: String? = when (floorGroups.size) {
            0 -> null
            1 -> floorGroups[0].name
            2 -> "${floorGroups[0].name} and ${floorGroups[1].name}"
            else -> "${floorGroups.dropLast(1).joinToString(", ") { it.name }} and ${floorGroups.last().name}"
        }

        val description: String
        if (isOverride) {
            val floorTitle = MeLogic.levelTitle(defaultFloor)
            description = if (groupsPhrase != null) {
                "Set for $friendName alone. $groupsPhrase would give $floorTitle."
            } else {
                "Set for $friendName alone. Direct friend level would give $floorTitle."
            }
        } else {
            description = if (groupsPhrase != null) "From $groupsPhrase." else "From your friend level."
        }

        // A reset label is offered only for an override. It names the crew level when a group
        // supplies the default.
        val resetLabel = if (isOverride) {
            if (groupsPhrase != null) "Use crew level" else "Use default level"
        } else null

        return PersonSharingState(
            effectiveLevel = effectiveLevel,
            defaultLevel = defaultFloor,
            hasOverride = isOverride,
            sourceCaption = description,
            description = MeLogic.levelSharingDescription(effectiveLevel),
            resetLabel = resetLabel,
        )
    }

    // ---- private ----

    private fun buildCompanions(
        withIds: List<String>,
        myUserId: String?,
        rosterById: Map<String, ProfilePerson>,
    ): List<CaughtCompanion> {
        // The current user, if listed, always comes first as Me. Others must be in the roster, are
        // never the current user, and are deduplicated and sorted by name case-insensitively, then
        // by id.
        if (withIds.isEmpty()) return emptyList()
        val out = mutableListOf<CaughtCompanion>()
        if (myUserId != null && myUserId in withIds) out += CaughtCompanion.Me
        out += withIds.filter { it != myUserId }
            .mapNotNull { rosterById[it] }
            .distinctBy { it.id }
            .sortedWith(compareBy<ProfilePerson, String>(String.CASE_INSENSITIVE_ORDER) { it.name }.thenBy { it.id })
            .map { CaughtCompanion.Other(it) }
        return out
    }

    private fun setCountText(count: Int): String = if (count == 1) "1 set" else "$count sets"

    /**
     * Up to three names are listed in full. With four or more, the first two are named and the
     * rest counted; example: five friends gives "with A, B and 3 others".
     */
    private fun formatWithNames(friends: List<ProfilePerson>): String? = when (friends.size) {
        0 -> null
        1 -> "with ${friends[0].name}"
        2 -> "with ${friends[0].name} and ${friends[1].name}"
        3 -> "with ${friends[0].name}, ${friends[1].name} and ${friends[2].name}"
        else -> "with ${friends[0].name}, ${friends[1].name} and ${friends.size - 2} others"
    }

    /** (dayId, label) pairs in ascending order: lineup days for a pack-lineup source, pack days otherwise. */
    private fun festivalDaysAscending(index: ScheduleIndex): List<Pair<String, String>> {
        // Lineup days are used only when PackLineupLogic reports the lineup as the source, sorted
        // by date then id. A null lineup then yields no days, so every set lands in the dayless
        // group. Otherwise pack days keep their pack order.
        val hasLineup = PackLineupLogic.source(index.pack, index.schedule) == LineupSource.PackLineup
        return if (hasLineup) {
            index.pack.lineup?.days.orEmpty()
                .sortedWith(compareBy({ it.date }, { it.id }))
                .map { it.id to it.label }
        } else {
            index.pack.days.map { it.id to it.label }
        }
    }

    /**
     * Sorts by ascending start time, with sets lacking a start placed after all timed sets. Ties
     * and untimed sets compare by natural title order, then by id.
     */
    private val upNextOrder = Comparator<FestivalSet> { a, b ->
        when {
            a.startsAt != null && b.startsAt != null ->
                a.startsAt.compareTo(b.startsAt).takeIf { it != 0 } ?: compareTitleThenId(a, b)
            a.startsAt != null -> -1
            b.startsAt != null -> 1
            else -> compareTitleThenId(a, b)
        }
    }

    /**
     * Timed rows come newest first, with ties broken by set id. Untimed rows follow all timed ones
     * and are ordered by natural title, then id.
     */
    private val caughtSetOrder = Comparator<ProfileCaughtSetRow> { a, b ->
        val aStart = a.set.startsAt
        val bStart = b.set.startsAt
        when {
            aStart != null && bStart != null ->
                bStart.compareTo(aStart).takeIf { it != 0 } ?: a.set.id.compareTo(b.set.id)
            aStart != null -> -1
            bStart != null -> 1
            else -> naturalCompare(a.set.title, b.set.title).takeIf { it != 0 } ?: a.set.id.compareTo(b.set.id)
        }
    }

    private fun compareTitleThenId(a: FestivalSet, b: FestivalSet): Int =
        naturalCompare(a.title, b.title).takeIf { it != 0 } ?: a.id.compareTo(b.id)

    /**
     * Lowercasing gives the case-insensitive tie-break used when choosing the current set in
     * nowCard.
     */
    private fun titleKey(s: String) = s.lowercase()
}
