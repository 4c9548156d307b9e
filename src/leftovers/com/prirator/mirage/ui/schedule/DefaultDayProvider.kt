/*
 * Wraps defaultDay as a no-argument function that recomputes the day from the captured list and
 * context on every call.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.MySetsDay

// Supplies the default day for the given days and schedule context.
internal class DefaultDayProvider(
    private val days: List<MySetsDay>,
    private val ctx: ScheduleContext,
) : () -> String {
    override fun invoke(): String = defaultDay(days, ctx)
}
