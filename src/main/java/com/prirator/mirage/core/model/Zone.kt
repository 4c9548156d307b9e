package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/// A region of the venue: either a stage or a named area. The polygon is
/// serialized as `(lon, lat)` pairs.
@Serializable
data class Zone(
    val id: String,
    val name: String,
    val kind: ZoneKind,
    /// ID of the matching stage, if any.
    val stageId: String?,
    val center: Coordinate,
    @Serializable(with = LonLatPolygonSerializer::class)
    val polygon: List<Coordinate>,
)
