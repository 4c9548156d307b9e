package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalDay

/** One day group in the watched list's by-day view. */
data class WatchedDaySection(
    val day: FestivalDay,
    val items: List<WatchedSetItem>,
) {
    /** The day's id. */
    val id: String get() = day.id
}
