package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet

/** One caught set on the Sets-caught list. */
data class ProfileCaughtSetRow(
    val set: FestivalSet,
    val startTimeText: String,
    val stageName: String?,
    val isPlayingNow: Boolean,
    val durationText: String,
    val companions: List<CaughtCompanion>,
)
