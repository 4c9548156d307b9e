/*
 * Immutable value that bundles one readout's main text with optional distance, target coordinate,
 * bearing and zone details, plus closeness and staleness flags; it holds no logic of its own.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.Coordinate

data class DirectionReadout(
    val primaryReadout: String,
    val isNumericDistanceReadout: Boolean,
    val exactDistanceMeters: Double?,
    val isVeryClose: Boolean,
    val targetCoordinate: Coordinate?,
    val bearingDegrees: Double?,
    val zoneOnlyPrefix: String?,
    val exactPositionZoneName: String?,
    val isStale: Boolean,
)
