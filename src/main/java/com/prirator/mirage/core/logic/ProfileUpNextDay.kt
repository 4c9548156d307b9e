package com.prirator.mirage.core.logic

/** One day's group of upcoming plan rows. */
data class ProfileUpNextDay(
    val dayId: String,
    val label: String,
    val rows: List<ProfileUpNextRow>,
)
