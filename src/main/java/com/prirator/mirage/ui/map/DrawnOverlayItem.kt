/*
 * Pairs a measured Compose Placeable with its integer x and y position, its staleness flag and its
 * age in seconds.
 */
package com.prirator.mirage.ui.map

import androidx.compose.ui.layout.Placeable

internal data class DrawnOverlayItem(
    val placeable: Placeable,
    val x: Int,
    val y: Int,
    val isStale: Boolean,
    val ageSeconds: Double,
    val id: String,
)
