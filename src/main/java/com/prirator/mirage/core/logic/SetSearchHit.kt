package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet

/** A set matched by the search: the set plus the day label, stage name, and lineup names for display. */
data class SetSearchHit(
    val set: FestivalSet,
    val dayLabel: String?,
    val stageName: String?,
    val artistNames: List<String>,
)
