package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet

/**
 * One row in the My Sets agenda list — the attended set plus prev-neighbour context.
 */
data class MySetsEntry(
    val set: FestivalSet,
    /** Other attended sets whose time overlaps this one. Empty = no overlap. */
    val overlaps: List<FestivalSet>,
    /** Gap from the prev *attended* set to this one. null = no prev. */
    val gapBefore: MySetsGap?,
    /** Minutes of overlap before this set. null = no overlap. */
    val overlapBeforeMinutes: Int?,
)
