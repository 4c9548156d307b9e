/*
 * Holds timed sets and TBA sets apart. isEmpty is true only when both lists are empty.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet

/** A lineup with the untimed (TBA) sets separated out. */
data class TimeLineup(val sets: List<FestivalSet>, val tba: List<FestivalSet>) {
    val isEmpty: Boolean get() = sets.isEmpty() && tba.isEmpty()
}
