package com.prirator.mirage.ui.map

import androidx.compose.ui.graphics.Color

import com.prirator.mirage.core.model.Zone

/**
 * A friend shown only by their zone: a ring in the friend's tint, placed at a screen center
 * with a radius in dp.
 */
data class ZoneOnlyRing(
    val friendId: String,
    val zone: Zone,
    val tint: Color,
    val isStale: Boolean,
    val screenCenter: MapPoint,
    val screenRadiusDp: Double,
)
