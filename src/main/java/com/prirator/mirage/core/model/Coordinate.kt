/*
 * Serializable latitude/longitude pair, with both values held as Double.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Coordinate(val lat: Double, val lon: Double)
