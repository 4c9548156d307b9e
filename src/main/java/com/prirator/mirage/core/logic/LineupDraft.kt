/*
 * Edits a PackLineup immutably: every mutation returns a fresh copy, so callers must keep the
 * returned value and discard the old one. Removing a day or stage clears the matching dayId or
 * stageId on acts, so no act points at a missing row. The derived views and time helpers turn
 * stored rows and user-typed text into sorted lists, LocalTimes and Instants in a given zone. diff
 * then compares a stored lineup with a draft and reports which draft ids to upsert and which
 * current rows to delete.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.Act
import com.prirator.mirage.core.model.LineupDay
import com.prirator.mirage.core.model.LineupMode
import com.prirator.mirage.core.model.LineupStage
import com.prirator.mirage.core.model.PackLineup
import com.prirator.mirage.core.model.decodeOrNull
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Pure lineup editing. An empty lineup (the default for a pack with no stored [PackLineup]) is a valid, editable
 *  state; all mutation funnels through here.
 *
 *  # Identity
 *  Current↔draft acts match by id, with a fallback key (name, day date, stage name, start and end); stages match by
 *  normalized name. Merge only upserts draft rows missing from the current lineup; replace also deletes current rows
 *  absent from the draft. See [diff]. */
object LineupDraft {

    fun decode(lineup: JsonObject): PackLineup? = decodeOrNull(PackLineup.serializer(), lineup)
    /**
     * jsonObject throws unless the element is an object, which a serialized data class always
     * encodes to.
     */
    fun encode(lineup: PackLineup): JsonObject = mirageJson.encodeToJsonElement(PackLineup.serializer(), lineup).jsonObject

    // ---- draft mutation ----

    fun putAct(l: PackLineup, act: Act): PackLineup =
        l.copy(acts = if (l.acts.any { it.id == act.id }) l.acts.map { if (it.id == act.id) act else it } else l.acts + act)

    /**
     * An unknown id leaves the acts unchanged, and every act sharing the id is dropped.
     */
    fun removeAct(l: PackLineup, id: String): PackLineup = l.copy(acts = l.acts.filterNot { it.id == id })

    /** Adding a stage appends it at the next order slot; editing keeps its order. */
    fun putStage(l: PackLineup, stage: LineupStage): PackLineup {
        val exists = l.stages.any { it.id == stage.id }
        // An edit keeps the stored order, so order only changes through the append branch below.
        if (exists) return l.copy(stages = l.stages.map { if (it.id == stage.id) stage.copy(order = it.order) else it })
        // Orders 0 and 2 give slot 3 and an empty list gives slot 0, and gaps left by removals are
        // never refilled.
        val next = (l.stages.maxOfOrNull { it.order } ?: -1) + 1
        return l.copy(stages = l.stages + stage.copy(order = next))
    }

    /** Removing a stage only nulls its id on its acts — the acts survive. */
    fun removeStage(l: PackLineup, id: String): PackLineup = l.copy(
        stages = l.stages.filterNot { it.id == id },
        acts = l.acts.map { if (it.stageId == id) it.copy(stageId = null) else it },
    )

    /**
     * An existing day is replaced in its list position, and no acts are touched.
     */
    fun putDay(l: PackLineup, day: LineupDay): PackLineup =
        l.copy(days = if (l.days.any { it.id == day.id }) l.days.map { if (it.id == day.id) day else it } else l.days + day)

    /**
     * Acts that lose their dayId here fall into the actsOn(null) bucket.
     */
    fun removeDay(l: PackLineup, id: String): PackLineup = l.copy(
        days = l.days.filterNot { it.id == id },
        acts = l.acts.map { if (it.dayId == id) it.copy(dayId = null) else it },
    )

    // ---- derived views ----

    fun sortedDays(l: PackLineup): List<LineupDay> = l.days.sortedBy { it.date }   // ISO dates sort lexically
    /**
     * sortedBy is stable, so stages with equal order keep their list order.
     */
    fun sortedStages(l: PackLineup): List<LineupStage> = l.stages.sortedBy { it.order }

    /** Acts on a day, start-time ordered with untimed last then by name. `dayId == null` selects the acts with no
     *  day or with a day that isn't in the lineup. */
    fun actsOn(l: PackLineup, dayId: String?): List<Act> {
        // Acts whose dayId names a day missing from this lineup count as unscheduled rather than
        // vanishing.
        val dayIds = l.days.map { it.id }.toSet()
        // Acts at 20:00 "b", 20:00 "A" and untimed "c" come out as A, b, c.
        return l.acts.filter { a ->
            if (dayId == null) a.dayId == null || a.dayId !in dayIds else a.dayId == dayId
        }.sortedWith(compareBy<Act, Instant?>(nullsLast(naturalOrder())) { it.startsAt }.thenBy { it.name.lowercase() })
    }

    // ---- time/date kit ----

    /** Accepts `21:30`, `2130`, or `21.30` → a LocalTime; null if unparseable. Minute granularity only. */
    fun parseTime(text: String): LocalTime? {
        // "21.30" becomes "21:30" here.
        var s = text.trim().replace('.', ':')
        if (!s.contains(':') && s.length in 3..4 && s.all { it.isDigit() }) {
            // "930" becomes "9:30" and "2130" becomes "21:30", while five digits are left alone
            // and fail the check below.
            s = s.dropLast(2) + ":" + s.takeLast(2)   // HHMM / HMM → HH:MM / H:MM
        }
        val parts = s.split(':')
        // This rejects "21:", ":30", "1:2:3" and signed parts, so toIntOrNull below cannot fail on a
        // sign or blank.
        if (parts.size != 2 || parts.any { it.isEmpty() || !it.all(Char::isDigit) }) return null
        val h = parts[0].toIntOrNull() ?: return null; val m = parts[1].toIntOrNull() ?: return null
        // Hours may have one digit but minutes need two, so "9:5" is rejected while "9:05" passes.
        if (h !in 0..23 || m !in 0..59 || parts[1].length != 2) return null
        return LocalTime.of(h, m)
    }

    /** ISO `YYYY-MM-DD` → a LocalDate; null if unparseable. */
    fun parseDate(text: String): LocalDate? = try { LocalDate.parse(text.trim()) } catch (e: DateTimeParseException) { null }

    /** A date and time-of-day in [zone] → the fixed instant. */
    fun startAt(date: LocalDate, time: LocalTime, zone: ZoneId): Instant =
        date.atTime(time).atZone(zone).toInstant()

    /** The act's end = next occurrence of the end time-of-day after the start (rolls past midnight when
     *  end ≤ start). */
    fun endAfter(start: Instant, time: LocalTime, zone: ZoneId): Instant {
        // The end time is first tried on the start's local date in the zone.
        val allDay = start.atZone(zone).toLocalDate().atTime(time).atZone(zone).toInstant()
        // With a start at 22:00 and an end of 01:00, same-day 01:00 is not after the start, so the
        // end rolls to 01:00 the next day, and an end equal to the start gives a full 24 hours.
        return if (allDay.isAfter(start)) allDay
        else start.atZone(zone).toLocalDate().plusDays(1).atTime(time).atZone(zone).toInstant()
    }

    /** An act's calendar date: its day's date, else the caller's fallback. */
    fun dateOf(l: PackLineup, act: Act, fallback: LocalDate): LocalDate =
        l.days.firstOrNull { it.id == act.dayId }?.let { parseDate(it.date) } ?: fallback

    // ---- diff ----

    fun diff(current: PackLineup?, draft: PackLineup, mode: LineupMode): LineupDiff {
        // A missing current lineup acts as empty, so every draft row is upserted and nothing is
        // deleted.
        val cur = current ?: PackLineup()
        val curStageNames = cur.stages.map { norm(it.name) }.toSet()
        val draftStageNames = draft.stages.map { norm(it.name) }.toSet()
        val curActIds = cur.acts.map { it.id }.toSet()
        // Each key is built against its own lineup, because day and stage ids may differ between
        // current and draft while dates and stage names agree.
        val curActKeys = cur.acts.map { key(cur, it) }.toSet()
        val draftActIds = draft.acts.map { it.id }.toSet()
        val draftActKeys = draft.acts.map { key(draft, it) }.toSet()

        val replace = mode == LineupMode.replace
        // A draft act that matches by id or by key is left out even if its fields changed.
        val actsToUpsert = draft.acts
            .filter { !(it.id in curActIds || key(draft, it) in curActKeys) }
            .map { it.id }.toSet()
        // Stages match only on trimmed lowercase name, so "Main " and "main" count as the same
        // stage.
        val stagesToUpsert = draft.stages.filter { norm(it.name) !in curStageNames }.map { it.id }.toSet()
        // Deletions carry whole current rows, while upserts carry only draft ids.
        val actsToDelete = if (replace) cur.acts.filter { !(it.id in draftActIds || key(cur, it) in draftActKeys) } else emptyList()
        val stagesToDelete = if (replace) cur.stages.filter { norm(it.name) !in draftStageNames } else emptyList()
        return LineupDiff(actsToUpsert, stagesToUpsert, actsToDelete, stagesToDelete)
    }

    private fun norm(name: String): String = name.trim().lowercase()

    /** Identity key: name + resolved day date + resolved stage name + instants — the fallback match when ids differ. */
    private fun key(l: PackLineup, act: Act): List<Any?> {
        // An act with no day, or an unknown one, gets a null date, so two such acts can still
        // match on the other fields.
        val dayDate = l.days.firstOrNull { it.id == act.dayId }?.date
        val stageName = l.stages.firstOrNull { it.id == act.stageId }?.name?.let(::norm)
        return listOf(norm(act.name), dayDate, stageName, act.startsAt, act.endsAt)
    }
}
