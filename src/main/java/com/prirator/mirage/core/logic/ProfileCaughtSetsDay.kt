/*
 * Bundles one festival day's caught-set rows with that day's id and display label.
 */
package com.prirator.mirage.core.logic

data class ProfileCaughtSetsDay(
    val dayId: String,
    val label: String,
    val rows: List<ProfileCaughtSetRow>,
)
