package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet

/**
 * An upcoming saved set with its stage name, the minutes until it starts and
 * an optional walk time.
 */
data class NextSavedSet(
    val set: FestivalSet,
    val stageName: String?,
    val minutesUntilStart: Int,
    val walkMinutes: Int?,
)
