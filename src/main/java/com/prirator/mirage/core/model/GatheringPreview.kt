/*
 * Carries a serializable gathering summary (timing, time zone, boundary polygon, center, radius
 * and guests), writing instants and the polygon through custom serializers.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only owner, endsAt and endedAt default to null and may be absent when decoding; every other
 * field is required.
 */
@Serializable
data class GatheringPreview(
    val id: String,
    val name: String,
    val owner: Member? = null,
    val alwaysOn: Boolean,
    @Serializable(with = InstantSerializer::class) val startsAt: Instant,
    @Serializable(with = InstantSerializer::class) val endsAt: Instant? = null,
    @Serializable(with = InstantSerializer::class) val endedAt: Instant? = null,
    val timeZone: String,
    @Serializable(with = LonLatPolygonSerializer::class) val boundary: List<Coordinate>,
    val center: Coordinate,
    val radiusM: Double,
    val guests: List<Guest>,
)
