/*
 * Keeps one reminder row per festival and set, loaded from disk when the book is built and
 * rewritten whenever a change alters it. The companion turns packs and saved set ids into
 * candidates. [plan] reconciles every candidate at once and returns the rows the caller must
 * cancel and arm on the clock. [deliver] handles a fired alarm: it either produces words and marks
 * the row finished, or replans a set whose start moved. Every public operation is synchronized and
 * replaces the shared held map as a whole, never editing it in place.
 */
package com.prirator.mirage.reminders

import android.util.Log
import com.prirator.mirage.core.logic.ReminderRule
import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.data.Disk
import com.prirator.mirage.data.PackPair
import java.io.IOException
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The book of armed reminders: one [HeldReminder] per set across every subscribed festival, persisted
 * in `reminders.json`.
 *
 * Pure decisions live in [ReminderRule]; this class reconciles a decision with what it already holds,
 * decides what the clock must arm or cancel, and persists.
 */
class ReminderBook(private val disk: Disk) {

    @Serializable
    data class Stored(val reminders: List<HeldReminder> = emptyList())

    /**
     * A missing file (null) or a read that throws both start the book empty. If two stored rows
     * share a key, associateBy keeps the later one.
     */
    private var held: Map<String, HeldReminder> =
        runCatching { disk.read(Stored.serializer(), FILE)?.reminders.orEmpty() }
            .onFailure { Log.e(TAG, "Starting with no reminders, reminders.json is unreadable", it) }
            .getOrElse { emptyList() }
            .associateBy { key(it.festivalId, it.setId) }

    /** The reminders the book currently holds. */
    val reminders: List<HeldReminder>
        /**
         * Returns a copy, so callers can iterate without holding the lock.
         */
        @Synchronized get() = held.values.toList()

    /** The clock changes one [plan] needs: rows to cancel and rows to arm. */
    data class Changes(val cancel: List<HeldReminder>, val arm: List<HeldReminder>)

    /**
     * Reconcile the book with [candidates]: the saved sets of every subscribed festival.
     *
     * Each candidate is planned under [reason]; held rows whose set is no longer a candidate are cancelled.
     */
    @Synchronized
    fun plan(
        reason: ReminderRule.Reason,
        now: Instant,
        candidates: List<ReminderCandidate>,
    ): Changes {
        // next starts empty, so a held row that is neither re-added by planSet nor kept by the
        // loop below is dropped on commit.
        val next = LinkedHashMap<String, HeldReminder>()
        val cancel = mutableListOf<HeldReminder>()
        val arm = mutableListOf<HeldReminder>()
        for (candidate in candidates) planSet(reason, now, candidate, next, cancel, arm)

        // Example: a row with fireAt 19:45 and startsAt 20:00 whose set is unsaved at 19:50 goes
        // to cancel, but it stays in the book as finished.
        val live = candidates.mapTo(HashSet()) { key(it.festivalId, it.setId) }
        for ((k, row) in held) {
            if (k !in live) {
                cancel += row
                // A row that already came due for a set still ahead is kept, finished, instead of vanishing.
                if (row.fireAt <= now && row.startsAt > now) next[k] = row.copy(finished = true)
            }
        }
        // Writes only if next differs from what is held; the caller must still apply the returned
        // changes to the clock.
        commit(next)
        return Changes(cancel, arm)
    }

    /**
     * The alarm for [setId] fired. A set that is no longer held or saved, or whose row already finished,
     * delivers nothing.
     *
     * If the set's start time changed since the row was planned, the set is replanned against the new
     * time and nothing is delivered.
     */
    @Synchronized
    fun deliver(festivalId: String, setId: String, plannedStart: Instant, now: Instant, candidate: ReminderCandidate?): Delivery {
        val k = key(festivalId, setId)
        // A missing row or candidate means no words and no clock changes.
        val row = held[k] ?: return Delivery(words = null)
        val c = candidate ?: return Delivery(words = null)
        // Checks both the set's current start and the row's start against the start the alarm was
        // armed with. The replan starts from a copy of held so that every other row survives.
        if (c.set.startsAt != plannedStart || row.startsAt != plannedStart) {
            val next = LinkedHashMap(held)
            val cancel = mutableListOf<HeldReminder>()
            val arm = mutableListOf<HeldReminder>()
            planSet(ReminderRule.Reason.Schedule, now, c, next, cancel, arm)
            commit(next)
            return Delivery(words = null, changes = Changes(cancel, arm))
        }
        // A finished row has already delivered, so the same alarm firing twice delivers only once.
        if (row.finished) return Delivery(words = null)

        // The words are built as of now. If they come back null, nothing is delivered and the row
        // stays unfinished.
        val words = ReminderRule.words(
            set = c.set,
            timeZone = c.timeZone,
            case = row.case,
            walkMinutes = row.walkMinutes,
            at = now,
            poll = null,
        ) ?: return Delivery(words = null)
        commit(held + (k to row.copy(finished = true)))
        return Delivery(words = words)
    }

    /**
     * Changes defaults to empty, so only a replan returns clock work.
     */
    data class Delivery(val words: ReminderRule.Words?, val changes: Changes = Changes(emptyList(), emptyList()))

    /**
     * Writes its result into the caller's next, cancel and arm, and reads held for the row the set
     * had before.
     */
    private fun planSet(
        reason: ReminderRule.Reason,
        now: Instant,
        c: ReminderCandidate,
        next: MutableMap<String, HeldReminder>,
        cancel: MutableList<HeldReminder>,
        arm: MutableList<HeldReminder>,
    ) {
        val k = key(c.festivalId, c.setId)
        /**
         * Needed because deliver passes a copy of held that still holds the old row.
         */
        next.remove(k) // re-added below if the set still gets a row
        val current = held[k]
        val startsAt = c.set.startsAt
        // A row keyed off a different start time is off the old schedule, so the plan moved.
        val kept: HeldReminder? = current?.takeIf { it.startsAt == startsAt }
        /**
         * A row with a different start goes to cancel, while its key has already left next.
         */
        if (current != null && kept == null) cancel += current

        /**
         * No row is made here. Any earlier row was removed above and, if its start differed,
         * cancelled.
         */
        if (startsAt == null) return                 // act with no clock time: stays unreminded
        /**
         * The kept row's fireAt lets the rule tell that this row already fired. A moved start
         * passes null, so planning starts fresh.
         */
        val plan = ReminderRule.plan(ReminderRule.Input(reason, now, c.set, kept?.fireAt, null, null))
        when (plan.outcome) {
            ReminderRule.Outcome.Planned, ReminderRule.Outcome.Now -> {
                // Both Planned and Now produce a new row that replaces the old one and is armed.
                val row = HeldReminder(c.festivalId, c.setId, startsAt, plan.fireAt!!, plan.case, plan.walkMinutes)
                next[k] = row
                arm += row
            }
            // The row already fired: keep it while the set is still ahead, and re-arm it unless it finished.
            ReminderRule.Outcome.AlreadyFired ->
                if (startsAt > now) kept!!.let { next[k] = it; if (!it.finished) arm += it }
            // No reminder: any held row was already removed from next above.
            ReminderRule.Outcome.None -> {}
        }
    }

    /** Drop every reminder and its durable record. The returned list says what was withdrawn. */
    @Synchronized
    fun reset(): List<HeldReminder> {
        // Takes the snapshot before clearing, so the caller can cancel what was armed. The file is
        // removed directly rather than through commit.
        val withdrawn = held.values.toList()
        held = emptyMap()
        disk.remove(FILE)
        return withdrawn
    }

    private fun commit(next: Map<String, HeldReminder>) {
        // Map equality compares contents, so a plan that changes nothing writes nothing.
        if (next == held) return
        held = next
        try {
            disk.write(Stored.serializer(), Stored(next.values.toList()), FILE)
        } catch (e: IOException) {
            // held is already updated, so memory runs ahead of the file until a later write
            // succeeds. Only IOException is caught here.
            Log.e(TAG, "Could not write reminders.json; the reminders are held in memory", e)
        }
    }

    /**
     * Helpers that build candidates from packs and saved ids without touching a book.
     */
    companion object {
        /** The (festival, set) key of a held reminder; the newline separates the two ids. */
        private fun key(festivalId: String, setId: String): String = "$festivalId\n$setId"

        /** Every saved set of every festival, ready for [plan]. */
        fun candidates(pairs: Map<String, PackPair>, saved: Map<String, Set<String>>): List<ReminderCandidate> =
            pairs.flatMap { (festivalId, pair) -> candidates(festivalId, pair, saved[festivalId].orEmpty()) }

        /** One (festival, set) resolved for a delivery, or null when the set is no longer saved. */
        fun candidate(
            festivalId: String,
            setId: String,
            pairs: Map<String, PackPair>,
            saved: Map<String, Set<String>>,
        ): ReminderCandidate? {
            // A festival with no pack pair yields no candidate.
            val pair = pairs[festivalId] ?: return null
            val savedIds = saved[festivalId].orEmpty()
            if (setId !in savedIds) return null
            // Null when the schedule index no longer finds the set.
            return candidates(festivalId, pair, setOf(setId)).singleOrNull()
        }

        private fun candidates(festivalId: String, pair: PackPair, ids: Set<String>): List<ReminderCandidate> {
            // Skips building a ScheduleIndex when the festival has no saved sets.
            if (ids.isEmpty()) return emptyList()
            val index = ScheduleIndex(pair.pack, pair.schedule)
            return ids.mapNotNull { setId ->
                val set = index.setOrAct(setId) ?: return@mapNotNull null
                // A null stage marks the set as unplaced and leaves its stage zone null.
                val stage = index.placedStage(set)
                ReminderCandidate(
                    festivalId = festivalId,
                    setId = setId,
                    timeZone = pair.pack.timeZone,
                    set = ReminderRule.SetInfo(
                        title = set.title,
                        stageName = index.stageName(set),
                        stagePlaced = stage != null,
                        stageZoneId = stage?.zoneId,
                        startsAt = set.startsAt,
                    ),
                )
            }
        }

        /**
         * The name under which Disk reads, writes and removes the book.
         */
        private const val FILE = "reminders.json"
        private const val TAG = "ReminderBook"
    }
}
