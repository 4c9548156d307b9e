/*
 * Turns festival stats, schedules and sharing state into the display strings and grouped lists a
 * personal summary screen shows. Every function reads only its arguments and keeps no state, so
 * calls can come in any order. The duration and distance formatters feed the summary lines.
 * watchedByArtist builds on watchedByDay, so both views share the same filtering, lookups and
 * ordering of watched sets. rowCounts is pure layout arithmetic for fitting buttons plus an
 * overflow control into a width.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.FestivalStats
import com.prirator.mirage.core.SetsWatched
import com.prirator.mirage.core.WatchedSet
import com.prirator.mirage.core.model.Artist
import com.prirator.mirage.core.model.FestivalDay
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.Stage
import java.text.Collator
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

object MeLogic {

    fun levelTitle(level: Level): String = when (level) {
        Level.core -> "Core"
        Level.friends -> "Friends"
        Level.acquaintances -> "Acquaintances"
    }

    fun levelSharingDescription(level: Level): String = when (level) {
        Level.core -> "Exact position and arrow, the set you're at, sets you caught (with mutual friends), and hearts"
        Level.friends -> "Exact position and arrow, the set you're at, and hearts"
        Level.acquaintances -> "The stage you're at and how long ago, and hearts"
    }

    /**
     * Joins days, sets, distance and companions with middle dots, and approximate drops the set
     * count. Example: 1 day, 3 sets, 1500 m and 2 companions give "1 day · 3 sets · 1.5 km · 2
     * people".
     */
    fun cardStatsLine(stats: FestivalStats, companionsCount: Int, approximate: Boolean = false): String {
        val days = if (stats.daysAttended == 1) "1 day" else "${stats.daysAttended} days"
        val sets = if (stats.setsSeen == 1) "1 set" else "${stats.setsSeen} sets"
        val distance = formattedDistance(stats.distanceM)
        val people = if (companionsCount == 1) "1 person" else "$companionsCount people"
        val lead = if (approximate) days else "$days \u00b7 $sets"
        return "$lead \u00b7 $distance \u00b7 $people"
    }

    /**
     * Split a button row into shown buttons and a trailing overflow remainder.
     */
    fun rowCounts(
        total: Int,
        availableWidth: Double,
        itemWidth: Double,
        overflowWidth: Double,
        spacing: Double,
        maxShown: Int,
    ): RowCounts {
        if (total <= 0) return RowCounts(0, 0)
        // Items show without overflow only when there are at most maxShown of them and their
        // widths plus the gaps between them fit; otherwise one slot goes to the overflow control.
        if (total <= maxShown && total * itemWidth + (total - 1) * spacing <= availableWidth) {
            return RowCounts(total, 0)
        }
        // When even the overflow control cannot fit, nothing is shown.
        if (overflowWidth > availableWidth) return RowCounts(0, 0)
        val roomForItems = availableWidth - overflowWidth
        // Each item reserves its width plus one spacing, which also covers the gap before the
        // overflow control. Example: total 5, width 300, item 60, overflow 50, spacing 10 and
        // maxShown 4 give floor(250 / 70) = 3, so RowCounts(3, 2).
        var count = floor(roomForItems / (itemWidth + spacing)).toInt()
        // Capping at total - 1 keeps at least one item in the remainder, since reaching this line
        // means the overflow control is shown.
        count = minOf(count, maxShown, total - 1)
        return RowCounts(count, total - count)
    }

    /**
     * Under 1000 m it shows whole metres, below 10 km one decimal, and from 10 km whole
     * kilometres; Locale.US keeps the decimal point a dot. Example: 1234 m gives "1.2 km" and
     * 12345 m gives "12 km".
     */
    fun formattedDistance(meters: Double): String =
        if (meters >= 1000) {
            val km = meters / 1000
            if (km >= 10) "${km.roundToInt()} km"
            else "${"%.1f".format(Locale.US, km)} km"
        } else {
            "${meters.roundToInt()} m"
        }

    /**
     * Uses the same three tiers in hours: 5400 s gives "1.5 hrs" and 1800 s gives "30 min", while
     * negative input clamps to "0 min".
     */
    fun formattedHours(seconds: Double): String {
        val hours = seconds / 3600
        return when {
            hours >= 10 -> "${hours.roundToInt()} hrs"
            hours >= 1 -> "${"%.1f".format(Locale.US, hours)} hrs"
            else -> "${max(0, (seconds / 60).roundToInt())} min"
        }
    }

    fun formattedCompanionTime(seconds: Int): String {
        // Integer division truncates, and the result never drops below 1 min. Example: 3725 s is
        // 62 min, giving "1 h 2 m", and 30 s gives "1 min".
        val minutes = max(1, seconds / 60)
        if (minutes < 60) return "$minutes min"
        val hours = minutes / 60
        val remainder = minutes % 60
        return if (remainder == 0) "$hours h" else "$hours h $remainder m"
    }

    fun formattedSetDuration(seconds: Double): String {
        // Unlike formattedCompanionTime, minutes are rounded and the remainder is labelled min.
        // Example: 5430 s is 90.5 min, which rounds to 91 and gives "1 h 31 min".
        val minutes = max(1, (seconds / 60).roundToInt())
        if (minutes < 60) return "$minutes min"
        val hours = minutes / 60
        val remainder = minutes % 60
        return if (remainder == 0) "$hours h" else "$hours h $remainder min"
    }

    /** Time range for a set in a pack zone; explicit times beat schedule-derived ones. */
    fun formattedTimeRange(set: FestivalSet, schedule: Schedule, pack: Pack): String {
        // Without a start time no range can be shown at all.
        val start = set.startsAt ?: return "Time to be announced"
        // ZoneId.of throws for an invalid zone id, so pack.timeZone must name a valid zone.
        val zone = ZoneId.of(pack.timeZone)
        val formatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US).withZone(zone)
        val startString = formatter.format(start)
        // With no explicit end, the end of the span from SetsWatched.span is used; if that is
        // null, only the start is shown.
        val end = set.endsAt ?: SetsWatched.span(set, schedule.sets, pack.days)?.end
        return if (end != null) "$startString - ${formatter.format(end)}" else startString
    }

    fun daysAttendedText(days: Int): String = if (days == 1) "1 day attended" else "$days days attended"

    fun memberCountText(count: Int): String = if (count == 1) "1 member" else "$count members"

    fun artistSetsSummary(setCount: Int, totalSeconds: Double): String {
        val setText = if (setCount == 1) "1 set" else "$setCount sets"
        return "$setText \u00b7 ${formattedSetDuration(totalSeconds)}"
    }

    fun artistAlbumSubtitle(totalSeconds: Double, setCount: Int): String {
        val setWord = if (setCount == 1) "set" else "sets"
        return "${formattedSetDuration(totalSeconds)} across $setCount $setWord"
    }

    fun watchedByDay(
        watched: List<WatchedSet>,
        pack: Pack,
        schedule: Schedule,
        matches: List<MatchedMedia>,
    ): List<WatchedDaySection> {
        // Only rows flagged as watched are listed.
        val rows = watched.filter { it.watched }
        // First occurrence wins for duplicate ids.
        val stageByID = LinkedHashMap<String, Stage>().apply { pack.stages.forEach { putIfAbsent(it.id, it) } }
        val dayByID = LinkedHashMap<String, FestivalDay>().apply { pack.days.forEach { putIfAbsent(it.id, it) } }
        val artistsByID = LinkedHashMap<String, Artist>().apply { schedule.artists.forEach { putIfAbsent(it.id, it) } }
        // Media without a set id cannot attach to any item and is dropped.
        val mediaBySetID = matches.filter { it.setId != null }.groupBy { it.setId!! }
        val items = rows.map { row ->
            val set = row.set
            // Stage and day stay null when their ids are unknown, and unknown artist ids are
            // skipped, so lookup misses do not drop a row at this step.
            WatchedSetItem(
                watched = row,
                stage = stageByID[set.stageId],
                day = dayByID[set.dayId],
                artists = set.artistIds.mapNotNull { artistsByID[it] },
                matches = mediaBySetID[set.id].orEmpty().sortedBy { it.createdAt },
            )
        }
        val grouped = items.groupBy { it.watched.set.dayId }
        // Pack-day order; days with no watched sets are omitted.
        return pack.days.mapNotNull { day ->
            val dayItems = grouped[day.id] ?: return@mapNotNull null
            // Sets without a start sort first through Instant.MIN.
            WatchedDaySection(
                day = day,
                items = dayItems.sortedBy { it.watched.set.startsAt ?: Instant.MIN },
            )
        }
    }

    fun watchedByArtist(
        watched: List<WatchedSet>,
        pack: Pack,
        schedule: Schedule,
        matches: List<MatchedMedia>,
    ): List<WatchedArtistSection> {
        // Reusing watchedByDay means only watched rows on pack days appear, already in day and
        // start order.
        val items = watchedByDay(watched, pack, schedule, matches).flatMap { it.items }
        val buckets = LinkedHashMap<String, Pair<Artist, MutableList<WatchedSetItem>>>()
        // An item is added under every artist it lists, so a shared set counts toward each
        // artist's total; buckets keep first-seen order.
        items.forEach { item ->
            item.artists.forEach { artist ->
                buckets.getOrPut(artist.id) { artist to mutableListOf() }.second.add(item)
            }
        }
        // Longest watch time first; ties by artist name in default-locale primary-strength collation.
        val collator = Collator.getInstance().apply { strength = Collator.PRIMARY }
        // sortedWith is stable, so sections with equal time and collation-equal names keep
        // first-seen order.
        return buckets.values
            .map { (artist, artistItems) ->
                WatchedArtistSection(
                    artist = artist,
                    totalSeconds = artistItems.sumOf { it.watched.seconds },
                    sets = artistItems.toList(),
                    matches = artistItems.flatMap { it.matches }.sortedBy { it.createdAt },
                )
            }
            .sortedWith { lhs, rhs ->
                val byTime = rhs.totalSeconds.compareTo(lhs.totalSeconds)
                if (byTime != 0) {
                    byTime
                } else {
                    collator.compare(lhs.artist.name, rhs.artist.name)
                }
            }
    }

    fun groundsStatusText(isOnGrounds: Boolean, groupCount: Int): String {
        // Off grounds wins regardless of groupCount.
        if (!isOnGrounds) return "Off grounds, nothing is shared"
        if (groupCount == 0) return "On grounds, no crews yet"
        val crewText = if (groupCount == 1) "1 crew" else "$groupCount crews"
        return "On grounds, sharing with $crewText"
    }

    /**
     * Both the upcoming name and the start day are needed; if either is null, the generic message
     * is used.
     */
    fun notSharingText(upcomingName: String?, upcomingStartDay: String?): String =
        if (upcomingName != null && upcomingStartDay != null) {
            "Not sharing. $upcomingName starts $upcomingStartDay."
        } else {
            "Not sharing. No festival is running."
        }

    /** "Sharing at A, B and C." or null when sharing at no event. */
    fun sharingEventsText(names: List<String>): String? = when (names.size) {
        0 -> null
        1 -> "Sharing at ${names[0]}."
        else -> "Sharing at ${names.dropLast(1).joinToString(", ")} and ${names.last()}."
    }

    fun sharingDetailText(hasOpenEvent: Boolean): String = if (hasOpenEvent) {
        "Location sharing is on only while you are inside festival grounds or an event's area."
    } else {
        "Location sharing is on only while you are inside festival grounds."
    }

    fun locationPermissionText(authorization: LocationPermissionState, isPrecise: Boolean): String =
        when (authorization) {
            // Only the Always state tells precise from approximate.
            LocationPermissionState.Always -> if (isPrecise) "Location: Always, precise" else "Location: Always, approximate"
            LocationPermissionState.WhenInUse -> "Location: While Using (set to Always for background)"
            LocationPermissionState.Denied -> "Location: Off"
            LocationPermissionState.NotDetermined -> "Location: Not set"
        }
}
