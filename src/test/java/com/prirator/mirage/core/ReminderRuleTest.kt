/*
 * Tests ReminderRule.plan, which chooses a reminder case, fire time and outcome from the current
 * time, the set, an earlier planned time and the latest event, and ReminderRule.words, which
 * writes the reminder text. The plan helper always passes Reason.Fix and a null last argument, and
 * varies only now, the event, the planned time and the set.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.logic.ReminderRule
import com.prirator.mirage.core.logic.ReminderRule.Case
import com.prirator.mirage.core.logic.ReminderRule.Event
import com.prirator.mirage.core.logic.ReminderRule.Input
import com.prirator.mirage.core.logic.ReminderRule.Outcome
import com.prirator.mirage.core.logic.ReminderRule.Reason
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReminderRuleTest {
    private val start = Instant.parse("2026-07-03T20:00:00Z")
    /**
     * The set starts at 20:00 at Main, in zone z1.
     */
    private val set = ReminderRule.SetInfo("Ada", "Main", true, "z1", start)
    private fun plan(now: String, event: Event? = null, planned: Instant? = null, set: ReminderRule.SetInfo = this.set) =
        ReminderRule.plan(Input(Reason.Fix, Instant.parse(now), set, planned, event, null))

    @Test fun leadTimeFollowsWhereTheUserIs() {
        // With no event, the reminder fires 15 minutes before the 20:00 start.
        assertEquals(Instant.parse("2026-07-03T19:45:00Z"), plan("2026-07-03T18:00:00Z").fireAt)
        // A fix in z1, the set's own zone, gives Case.Here and a 10-minute lead: 19:50.
        val here = plan("2026-07-03T19:00:00Z", Event.Fix(60.0, "z1", 10.0))
        assertEquals(Case.Here to Instant.parse("2026-07-03T19:50:00Z"), here.case to here.fireAt)
        // 700 m is a 13 min walk: a lead of 23 min.
        val walk = plan("2026-07-03T19:00:00Z", Event.Fix(60.0, "z9", 700.0))
        assertEquals(Case.Walk, walk.case)
        assertEquals(13, walk.walkMinutes)
        assertEquals(Instant.parse("2026-07-03T19:37:00Z"), walk.fireAt)
        // A stale fix gives a plain reminder.
        assertEquals(Case.Plain, plan("2026-07-03T19:00:00Z", Event.Fix(601.0, "z1", 10.0)).case)
    }

    @Test fun lateOrFiredOrUntimedSetsGetNoNewReminder() {
        // At 19:50 the plain 19:45 fire time has passed: with nothing planned the outcome is None,
        // a planned time still ahead gives Now, and a planned time already passed gives
        // AlreadyFired.
        assertEquals(Outcome.None, plan("2026-07-03T19:50:00Z").outcome)
        assertEquals(Outcome.Now, plan("2026-07-03T19:50:00Z", planned = start).outcome)
        assertEquals(Outcome.AlreadyFired, plan("2026-07-03T19:50:00Z", planned = Instant.parse("2026-07-03T19:45:00Z")).outcome)
        // A set with no start time gets no reminder.
        assertEquals(Outcome.None, plan("2026-07-03T18:00:00Z", set = set.copy(startsAt = null)).outcome)
    }

    @Test fun wordsNameTheWalkAndStopOnceStarted() {
        val at = Instant.parse("2026-07-03T19:37:00Z")
        // From 19:37 to the 20:00 start is 23 minutes, which goes in the title; the 8 walk minutes
        // go in the body.
        val words = ReminderRule.words(set, "UTC", Case.Walk, 8, at, null)!!
        assertEquals("Ada starts in 23 min", words.title)
        assertEquals("Main is an 8 min walk.", words.body)
        // At the start time itself no words are produced.
        assertNull(ReminderRule.words(set, "UTC", Case.Plain, null, start, null))
    }
}
