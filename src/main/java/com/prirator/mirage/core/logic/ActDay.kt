package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.Act

/** One festival day of programme groups: acts by stage, plus acts without a time. */
data class ActDay(
    val id: String,
    val label: String,
    val date: String?,
    val stages: List<ActStageGroup>,
    val untimed: List<Act>,
)
