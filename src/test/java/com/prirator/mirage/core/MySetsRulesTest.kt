/*
 * Tests that saved sets are grouped under their days with overlap and gap data, and that friends'
 * saved sets are filtered to the roster, all against one shared ScheduleIndex.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.Fixtures.set
import com.prirator.mirage.core.logic.FestivalPhase
import com.prirator.mirage.core.logic.FriendSetsLogic
import com.prirator.mirage.core.logic.MySetsLogic
import com.prirator.mirage.core.logic.ScheduleIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MySetsRulesTest {
    /**
     * a runs 20:00 to 23:00 on main, b runs 20:30 to 21:00 on tent inside a, c starts 23:15 on
     * tent, s is on d2, and x names a day the pack lacks.
     */
    private val index = ScheduleIndex(
        Fixtures.pack(),
        Fixtures.schedule(
            set("a", "main", "d1", "20:00", "23:00"),
            set("b", "tent", "d1", "20:30", "21:00"),
            set("c", "tent", "d1", "23:15", "23:45"),
            set("s", "main", "d2", "12:00", "13:00"),
            set("x", "main", "nope", "12:00", "13:00"),
        ),
    )

    @Test fun savedSetsSitUnderTheirDaysWithOverlapsAndGaps() {
        val days = MySetsLogic.days(index, setOf("a", "b", "c", "x"), FestivalPhase.Live)
        // d2 is listed with no saved sets on it, and x goes under NO_DAY_ID after the pack's days.
        assertEquals(listOf("d1", "d2", MySetsLogic.NO_DAY_ID), days.map { it.id })
        val (a, b, c) = days[0].entries
        assertEquals(listOf("b"), a.overlaps.map { it.id })
        // b starts at 20:30, thirty minutes into a.
        assertEquals(30, b.overlapBeforeMinutes)
        // b overlaps a, so there is no gap before it.
        assertNull(b.gapBefore)
        // C's gap is measured from A's end, the latest end so far, and the walk is from A's stage.
        assertEquals(15, c.gapBefore!!.gapMinutes)
        assertTrue(c.gapBefore!!.walkMinutes!! > 0)
        // s is not saved, so d2 has no entries.
        assertTrue(days[1].entries.isEmpty())
        assertEquals(listOf("x"), days[2].entries.map { it.set.id })
    }

    @Test fun noGapsOnceTheFestivalHasEnded() {
        val days = MySetsLogic.days(index, setOf("a", "b", "c"), FestivalPhase.Ended)
        // With the phase Ended, the last entry, which has a gap while Live, has none.
        assertNull(days[0].entries.last().gapBefore)
    }

    @Test fun friendSetsCountOnlyTheRosterOnce() {
        // stranger is not in the roster, so c is ignored; a is saved by both f1 and f2.
        val days = FriendSetsLogic.days(
            index,
            mapOf("f1" to listOf("a", "s"), "f2" to listOf("a"), "stranger" to listOf("c")),
            setOf("f1", "f2"),
            FestivalPhase.Live,
        )
        // a is listed once, although two friends saved it.
        assertEquals(listOf("a"), days[0].entries.map { it.set.id })
        assertEquals(listOf("s"), days[1].entries.map { it.set.id })
    }
}
