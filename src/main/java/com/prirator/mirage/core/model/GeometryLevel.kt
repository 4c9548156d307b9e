package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * Two-value enum, surveyed or approximate, serialized through GeometryLevelSerializer.
 */
@Serializable(with = GeometryLevelSerializer::class)
enum class GeometryLevel {
    surveyed,
    approximate,
}
