/*
 * Tests ScheduleIndex spans, LineupByTime ordering and filtering, the next saved set, and search,
 * against one pack and a schedule with sets listed out of order, one untimed set and one talk. The
 * last test shows that a pack with no end time still gives results for both search and the next
 * saved set.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.Fixtures.set
import com.prirator.mirage.core.logic.LineupByTime
import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.core.logic.ScheduleSearch
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.SetKind
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScheduleRulesTest {
    private val pack = Fixtures.pack()
    /**
     * b is listed before a, so the ordering checks below cannot pass just by keeping input order.
     */
    private val schedule = Fixtures.schedule(
        set("b", "main", "d1", "20:00"),
        set("a", "main", "d1", "18:00"),
        set("c", "tent", "d1", "18:00", "19:00", kind = "talk"),
        set("t", "tent", "d1", null),
        set("s", "main", "d2", "12:00", "13:00"),
    )
    private val index = ScheduleIndex(pack, schedule)

    @Test fun setWithoutEndEndsAtNextStartOnItsStageElseAtDayEnd() {
        // a has no end, so it ends when b starts on the same stage at 20:00.
        assertEquals(Instant.parse("2026-07-03T20:00:00Z"), index.span("a")!!.end)
        // b is the last set on main that day, so it ends at d1's end, 04:00 the next morning.
        assertEquals(Instant.parse("2026-07-04T04:00:00Z"), index.span("b")!!.end)
        // t has no start, so it has no span.
        assertNull(index.span("t"))
    }

    @Test fun lineupByTimeSortsByStartThenStageAndKeepsTbaApart() {
        val lineup = LineupByTime.lineup(pack, schedule, "d1", null)
        // a and c both start at 18:00, and a comes first on the stage tie-break; t has no start
        // and goes to tba.
        assertEquals(listOf("a", "c", "b"), lineup.sets.map { it.id })
        assertEquals(listOf("t"), lineup.tba.map { it.id })
        // Filtering by kind keeps only the talk.
        val talks = LineupByTime.lineup(pack, schedule, "d1", SetKind.talk)
        assertEquals(listOf("c"), talks.sets.map { it.id })
    }

    @Test fun yourNextSetIsTheEarliestSavedSetStillToComeOnTheLiveDay() {
        val now = Instant.parse("2026-07-03T18:30:00Z")
        // At 18:30 a has already started, so b at 20:00 is next: 90 minutes away; s is on d2, and
        // the position given is the tent stage, so there is a walk to Main.
        val next = LineupByTime.yourNextSet(index, setOf("a", "b", "s"), Coordinate(0.008, 0.008), true, now)!!
        assertEquals("b", next.set.id)
        assertEquals(90, next.minutesUntilStart)
        assertEquals("Main", next.stageName)
        assertEquals(true, next.walkMinutes != null)
        // With only a saved and the fourth argument false, there is no next set.
        assertNull(LineupByTime.yourNextSet(index, setOf("a"), null, false, now))
    }

    @Test fun aPackWithoutAnEndTimeNeverEndsForSearchOrTheNextSavedSet() {
        // The same pack with endsAt removed.
        val open = ScheduleIndex(pack.copy(endsAt = null), schedule)
        val now = Instant.parse("2026-07-03T18:30:00Z")
        // Live, the artist's hit names the set playing now.
        assertEquals("a", ScheduleSearch.search(open, "ada", now, null, false, true).artists.single().nextSet!!.id)
        assertEquals("b", LineupByTime.yourNextSet(open, setOf("a", "b"), null, false, now)!!.set.id)
    }
}
