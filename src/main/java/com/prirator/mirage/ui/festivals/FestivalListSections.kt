/*
 * Holds festivals grouped by list section and reports whether there is anything to show.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary

/** Festivals split into the sections of the festival list. */
data class FestivalListSections(
    val live: List<FestivalSummary>,
    val upcoming: List<FestivalSummary>,
    val past: List<FestivalSummary>,
    val events: List<FestivalSummary>,
) {
    /**
     * True only when all four lists are empty, so a single past festival makes it false.
     */
    val isEmpty: Boolean get() = live.isEmpty() && upcoming.isEmpty() && past.isEmpty() && events.isEmpty()
}
