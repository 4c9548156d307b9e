/*
 * Bundles a day's stage groups with its unannounced sets. isEmpty holds only when both lists are
 * empty.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet

/** A resolved day ready to draw: sets grouped by stage, plus sets still to be announced. */
data class DayLineup(
    val stages: List<StageLineupGroup>,
    val tba: List<FestivalSet>,
) {
    val isEmpty: Boolean get() = stages.isEmpty() && tba.isEmpty()
}
