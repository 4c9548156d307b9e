package com.prirator.mirage.ui.events.map

import androidx.compose.ui.graphics.Color

import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.ui.theme.MirageColors

/**
 * A single map pin: an id, its position and its colour.
 */
data class MapPin(
    val id: String,
    val at: Coordinate,
    val color: Color = MirageColors.burntOrange,
)
