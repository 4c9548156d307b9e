package com.prirator.mirage.ui.events.map

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.prirator.mirage.core.model.Coordinate

/**
 * A command for the map: where to move the camera.
 */
sealed interface MapFocus {

    /** Focus on one point at the given zoom. */
    data class On(val point: Coordinate, val zoom: Double = 15.0) : MapFocus

    /** Fit the camera to a set of points. */
    data class Fit(val points: List<Coordinate>, val padding: Dp = 48.dp) : MapFocus
}
