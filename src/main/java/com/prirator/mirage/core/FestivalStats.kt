/*
 * Immutable totals of sets, music seconds, distance, stages visited and days attended.
 */
package com.prirator.mirage.core

data class FestivalStats(
    val setsSeen: Int,
    val musicSeconds: Double,
    val distanceM: Double,
    val stagesVisited: Int,
    val daysAttended: Int,
)
