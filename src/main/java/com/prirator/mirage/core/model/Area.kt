package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * A geographic area: a boundary polygon with its center, radius, an interior point and time zone.
 */
@Serializable
data class Area(
	/** The boundary polygon, serialized as longitude/latitude pairs. */
	@Serializable(with = LonLatPolygonSerializer::class)
	val boundary: List<Coordinate>,
	/** The center of the area. */
	val center: Coordinate,
	/** Radius in meters. */
	val radiusM: Double,
	/** A point inside [boundary]. */
	val interiorPoint: Coordinate,
	/** Time zone identifier. */
	val timeZone: String,
)
