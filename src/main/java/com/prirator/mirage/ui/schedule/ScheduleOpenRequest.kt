package com.prirator.mirage.ui.schedule

/**
 * An external request to navigate the schedule stack, carrying the [target] to open.
 * The [id] makes every request distinct, even when the same target is requested again.
 */
data class ScheduleOpenRequest(val id: Int, val target: ScheduleOpenTarget)
