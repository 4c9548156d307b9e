/*
 * Serializable circle shape: a center Coordinate plus a radiusM value, visible only within this
 * file.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
internal data class CircleOnWire(
    val center: Coordinate,
    val radiusM: Double,
)
