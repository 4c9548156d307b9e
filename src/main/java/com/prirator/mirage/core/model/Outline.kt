package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * A named outline with its boundary polygon, pure data.
 */
@Serializable
data class Outline(
    val name: String,
    @Serializable(with = LonLatPolygonSerializer::class) val boundary: List<Coordinate>,
)
