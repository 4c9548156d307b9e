/*
 * Models an area as exactly one of two shapes, so any exhaustive when over it must handle both.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * The shapes the form accepts: a [Circle] (a center and a radius in meters) or a [Polygon] of
 * points. JSON-mapped by [AreaInputSerializer].
 */
@Serializable(with = AreaInputSerializer::class)
sealed interface AreaInput {
    data class Circle(val center: Coordinate, val radiusM: Double) : AreaInput
    /**
     * Points are kept in the order given, and the list may be empty.
     */
    data class Polygon(val points: List<Coordinate>) : AreaInput
}
