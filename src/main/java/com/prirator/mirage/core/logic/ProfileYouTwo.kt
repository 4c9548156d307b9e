package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet

/** Profile "You & Two" stats. */
data class ProfileYouTwo(
    val timeTogetherSeconds: Int?,
    val timeTogetherText: String?,
    val sharedSets: List<FestivalSet>,
)
