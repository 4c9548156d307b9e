/*
 * Models each destination a festival link can resolve to as a sealed set of cases, so
 * when-expressions over it can be exhaustive.
 */
package com.prirator.mirage.ui.shell

/**
 * Where a festival link leads: wait, a specific set, a specific day, or the festival browser.
 */
sealed interface FestivalLinkRoute {
    data object Wait : FestivalLinkRoute
    data class Set(val festivalId: String, val setId: String) : FestivalLinkRoute
    data class Day(val festivalId: String, val dayId: String, val token: String) : FestivalLinkRoute
    data object Browser : FestivalLinkRoute
}
