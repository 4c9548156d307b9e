package com.prirator.mirage.core.logic

/** "Sets caught" list content, grouped by festival day. */
data class ProfileSetsCaught(
    val countLabel: String,
    val days: List<ProfileCaughtSetsDay>,
)
