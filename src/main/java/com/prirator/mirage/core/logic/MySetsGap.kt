/*
 * Holds the gap between two consecutive attended sets, with an optional walking estimate.
 */
package com.prirator.mirage.core.logic

data class MySetsGap(
    /** Minutes between prev set end and this set start. */
    val gapMinutes: Int,
    /** Estimated walk minutes from the prev set's stage to this set's stage. */
    val walkMinutes: Int?,
)
