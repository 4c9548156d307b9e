/*
 * Serializable record of an id, optional zone, timestamp (via InstantSerializer) and optional
 * latitude, longitude and accuracy.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FriendPosition(
    val id: String,
    val zoneId: String?,
    @Serializable(with = InstantSerializer::class) val at: Instant,
    val lat: Double?,
    val lon: Double?,
    val accuracyM: Double?,
) {
    /**
     * Null unless both lat and lon are set, so a lone latitude yields no coordinate.
     */
    val coordinate: Coordinate?
        get() = if (lat != null && lon != null) Coordinate(lat, lon) else null
}
