/*
 * Decides, for one scheduled set, whether its reminder should fire later, fire right away or not
 * at all, and writes the reminder's text. A caller passes an Input: the trigger reason, the
 * current time, the set's facts, the fire time already scheduled, an optional location event and
 * an optional friends poll. plan picks a Case from any recent fix, derives a lead time, and
 * returns a Plan that also says whether a fresh poll is worth fetching. The Plan's case and walk
 * minutes, plus a poll, then go to words, which builds a title and body as of a given instant.
 * Nothing is kept between calls.
 */
package com.prirator.mirage.core.logic

import java.time.Duration
import java.time.Instant
import kotlin.math.ceil
import kotlinx.serialization.Serializable

/**
 * The rules for one set reminder: whether and when it should fire, whether a fresh poll of
 * friends is worth fetching, and the words the reminder shows.
 *
 * It takes one set's facts plus one thing that happened, and returns a [Plan]; [words] turns a
 * plan's case into a notification title and body.
 */
object ReminderRule {

    /** What has just become known about the user's position. */
    sealed interface Event {
        /** A location fix: its age, the zone it falls in (if any) and the distance to the stage. */
        data class Fix(val ageS: Double, val zoneId: String?, val distanceM: Double) : Event
        /** The user left a zone. */
        data object Exit : Event
    }

    /** A friend's last reported zone and how old that report is. */
    data class Friend(val id: String, val name: String, val zoneId: String?, val ageS: Double)

    /** A poll of friends' positions and how old it is. */
    data class Poll(val ageS: Double, val friends: List<Friend>)

    /**
     * Only Fix changes the result of plan, and only by allowing a poll fetch; the other reasons
     * behave alike.
     */
    enum class Reason { Save, Fix, Exit, Launch, Schedule }

    /** The facts about one set that the rules use. */
    data class SetInfo(
        val title: String,
        val stageName: String?,
        /** Whether the stage has a known place; `stageZoneId` then names its zone. */
        val stagePlaced: Boolean,
        val stageZoneId: String?,
        val startsAt: Instant?
    )

    data class Input(
        val reason: Reason,
        val now: Instant,
        val set: SetInfo,
        /** The fire time the platform currently has scheduled, if any. */
        val plannedFireAt: Instant?,
        /** What `reason` makes known, if anything. */
        val event: Event?,
        val poll: Poll?
    )

    enum class Outcome {
        /** Fire at a future time. */
        Planned,
        /** Fire right away. */
        Now,
        /** No reminder. */
        None,
        /** The planned reminder has already fired. */
        AlreadyFired
    }

    data class Plan(
        val outcome: Outcome,
        /** Whether a fresh poll of friends' positions is worth fetching. */
        val fetchPoll: Boolean,
        /** Which kind of reminder this is, based on where the user is relative to the stage. */
        val case: Case,
        val walkMinutes: Int?,
        val fireAt: Instant?
    )

    @Serializable
    enum class Case {
        /** The user is already in the stage's zone. */
        Here,
        /** The user has to walk to the stage. */
        Walk,
        /** No usable location: a plain reminder. */
        Plain
    }

    /**
     * Worked case: a set starting at 20:00, a 300 s old fix outside the stage's zone, and a walk
     * of 12 min gives a lead of max(22, 15) = 22 min, so Planned at 19:38.
     */
    fun plan(input: Input): Plan {
        val set = input.set
        val now = input.now
        // A set with no start time never gets a reminder.
        val startsAt = set.startsAt ?: return Plan(Outcome.None, false, Case.Plain, null, null)

        // Has this reminder already fired?
        val plannedFireAt = input.plannedFireAt
        // A planned time equal to now already counts as fired.
        if (plannedFireAt != null && plannedFireAt <= now) {
            return Plan(Outcome.AlreadyFired, false, Case.Plain, null, null)
        }

        // A recent fix only counts for a placed stage and a set starting within two hours.
        val fix = input.event as? Event.Fix
        // A fix exactly 600 s old still counts. A set that has already started gives a negative
        // duration, which passes the two-hour check.
        val case = if (fix != null && fix.ageS <= 600.0 && set.stagePlaced &&
            Duration.between(now, startsAt).seconds <= 7200L
        ) {
            // Both zones being null does not count as Here.
            if (fix.zoneId != null && fix.zoneId == set.stageZoneId) Case.Here else Case.Walk
        } else {
            Case.Plain
        }
        // fix is non-null here because Walk is only chosen when a fix exists.
        val walkMins = if (case == Case.Walk) Walk.minutes(fix!!.distanceM) else null

        // Lead time in minutes before the start.
        val lead = when (case) {
            Case.Here -> 10
            // A short walk never cuts the lead below the plain 15 min; for example, a 3 min walk
            // gives max(13, 15) = 15.
            Case.Walk -> maxOf(walkMins!! + 10, 15)
            Case.Plain -> 15
        }

        val fireAt = startsAt.minusSeconds(lead * 60L)
        val outcome: Outcome
        val fireInstant: Instant
        // A fire time equal to now falls to the else branch.
        if (fireAt > now) {
            outcome = Outcome.Planned
            fireInstant = fireAt
        } else {
            // Too late to fire ahead of time and nothing was planned: stay silent.
            if (plannedFireAt == null) return Plan(Outcome.None, false, case, walkMins, null)
            outcome = Outcome.Now
            fireInstant = now
        }

        val poll = input.poll
        // Only fetch for a location-aware case, close to firing, when the last poll is missing or stale.
        val fetchPoll = input.reason == Reason.Fix &&
            case != Case.Plain &&
            Duration.between(now, fireInstant).seconds <= 900L &&
            (poll == null || poll.ageS > 300.0)

        return Plan(outcome, fetchPoll, case, walkMins, fireInstant)
    }

    /** The notification title and body for a reminder, or null once the set has started. */
    fun words(set: SetInfo, timeZone: String, case: Case, walkMinutes: Int?, at: Instant, poll: Poll?): Words? {
        val startsAt = set.startsAt ?: return null
        if (at >= startsAt) return null
        // Round up, so a partial minute left still counts as a whole one.
        val minutes = ceil(Duration.between(at, startsAt).toMillis() / 60_000.0).toInt()
        val time = ScheduleFormatters.timeString(startsAt, timeZone)
        val stage = set.stageName?.let { "$it, $time." } ?: "$time."

        return when (case) {
            Case.Here -> Words("${set.title} starts here in $minutes min", stage + friendsSentence(set, poll, "here"))
            Case.Walk -> {
                val walk = walkMinutes!!
                // The article follows how the number is spoken: 8, 11, 18 and 80–89 begin with a
                // vowel sound.
                val article = if (walk == 8 || walk == 11 || walk == 18 || walk in 80..89) "an" else "a"
                // walkMinutes must be non-null for Walk, which plan guarantees in its own Plan.
                Words("${set.title} starts in $minutes min", "${set.stageName ?: "The stage"} is $article $walk min walk." + friendsSentence(set, poll, "there"))
            }
            Case.Plain -> Words("${set.title} starts in $minutes min", stage)
        }
    }

    data class Words(val title: String, val body: String)

    private fun friendsSentence(set: SetInfo, poll: Poll?, place: String): String {
        /**
         * The same 300 s staleness limit as the fetch check in plan, so a stale poll adds no
         * sentence.
         */
        if (poll == null || poll.ageS > 300.0) return ""
        /**
         * Names are ordered by raw UTF-8 bytes, with the id breaking ties, so the order does not
         * depend on locale.
         */
        val names = poll.friends
            .filter { it.zoneId != null && it.zoneId == set.stageZoneId && it.ageS in 0.0..600.0 }
            .sortedWith { a, b ->
                compareBytes(a.name, b.name).takeIf { it != 0 } ?: compareBytes(a.id, b.id)
            }
            .map { it.name }
        if (names.isEmpty()) return ""
        /**
         * Example: five names give "A, B and 3 others".
         */
        val joined = when (names.size) {
            1 -> names[0]
            2 -> names[0] + " and " + names[1]
            3 -> names[0] + ", " + names[1] + " and " + names[2]
            else -> names[0] + ", " + names[1] + " and " + (names.size - 2) + " others"
        }
        /**
         * The leading space lets this sentence be appended directly after the stage sentence.
         */
        return " $joined ${if (names.size == 1) "is" else "are"} $place."
    }

    /** Compares the UTF-8 bytes of two strings as unsigned values, shorter first on a tie. */
    private fun compareBytes(a: String, b: String): Int {
        // Example: "a" sorts before "ab" because of the shorter length on a tie, and any non-ASCII
        // character sorts after all ASCII ones.
        val bytesA = a.encodeToByteArray()
        val bytesB = b.encodeToByteArray()
        val min = minOf(bytesA.size, bytesB.size)
        for (i in 0 until min) {
            val diff = (bytesA[i].toInt() and 0xff) - (bytesB[i].toInt() and 0xff)
            if (diff != 0) return diff
        }
        return bytesA.size - bytesB.size
    }
}
