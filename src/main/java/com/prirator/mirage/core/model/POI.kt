/*
 * Models one serializable point of interest, keeping its position as separate latitude and
 * longitude values.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/** A point of interest with a kind and a location (bars, medical, etc.). */
@Serializable
data class POI(
    val id: String,
    val kind: POIKind,
    val name: String,
    val description: String?,
    val lat: Double,
    val lon: Double,
) {
    /**
     * Builds a new Coordinate on every access; it is not stored.
     */
    val coordinate: Coordinate get() = Coordinate(lat, lon)
}
