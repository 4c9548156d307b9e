package com.prirator.mirage.ui.schedule

/**
 * One-shot destinations the schedule view should navigate to.
 */
sealed interface ScheduleOpenTarget {
    /** Opens a full [ScheduleRoute]. */
    data class Route(val route: ScheduleRoute) : ScheduleOpenTarget

    /** Opens the My Sets view for [dayId]. */
    data class MySets(val dayId: String) : ScheduleOpenTarget
}
