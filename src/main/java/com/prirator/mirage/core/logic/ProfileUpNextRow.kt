package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet

/** One row in the Profile "Up Next" section. */
data class ProfileUpNextRow(
    val set: FestivalSet,
    val startTimeText: String,
    val stageName: String?,
    val isAlsoMine: Boolean,
)
