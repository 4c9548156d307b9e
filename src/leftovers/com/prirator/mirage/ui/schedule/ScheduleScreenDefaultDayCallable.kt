/*
 * Wraps scheduleScreenDefaultDay as a no-argument function returning a String or null, so every
 * call reuses the source, pack, now and actDays captured at construction.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.ActDay
import com.prirator.mirage.core.logic.LineupSource
import com.prirator.mirage.core.model.Pack
import java.time.Instant

private class ScheduleScreenDefaultDayCallable(
    private val source: LineupSource,
    private val pack: Pack,
    private val now: Instant,
    private val actDays: List<ActDay>,
) : () -> String? {
    override fun invoke() = scheduleScreenDefaultDay(source, pack, now, actDays)
}
