/*
 * Models the three filter choices; Group values compare equal when their ids match.
 */
package com.prirator.mirage.ui.friends

/** Filter-chip selection: Stage, Everyone, or a specific group by id. */
sealed interface FilterChipSelection {
    data object Stage : FilterChipSelection
    data object Everyone : FilterChipSelection
    data class Group(val id: String) : FilterChipSelection
}
