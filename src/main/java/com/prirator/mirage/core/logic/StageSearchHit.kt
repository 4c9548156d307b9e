package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet

/** A stage matched by the search: identity, distance, and the set currently playing (if any). */
data class StageSearchHit(
    val id: String,
    val name: String,
    val placed: Boolean,
    val distanceM: Double?,
    val nowSet: FestivalSet?,
)
