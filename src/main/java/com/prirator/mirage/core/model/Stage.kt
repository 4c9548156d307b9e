/*
 * Serializable stage record holding a location as latitude and longitude.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Stage(
    val id: String,
    val name: String,
    val description: String?,
    val lat: Double,
    val lon: Double,
    val zoneId: String,
) {
    /**
     * Built fresh on each access; without a backing field it is not serialized.
     */
    val coordinate: Coordinate get() = Coordinate(lat, lon)
}
