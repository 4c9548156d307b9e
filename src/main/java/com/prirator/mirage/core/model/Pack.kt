package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/** Per-festival data pack. */
@Serializable
data class Pack(
    val id: String,
    val packRev: Int,
    val name: String,
    val tagline: String,
    val about: String,

    val timeZone: String,
    @Serializable(with = InstantSerializer::class) val startsAt: Instant,
    @Serializable(with = InstantSerializer::class) val endsAt: Instant?,
    val days: List<FestivalDay>,

    @Serializable(with = LonLatPolygonSerializer::class) val boundary: List<Coordinate>,
    val center: Coordinate,
    val radiusM: Double,

    val theme: PackTheme,
    val map: MapInfo?,

    val zones: List<Zone>,
    val stages: List<Stage>,
    val pois: List<POI>,

    val card: FestivalCard?,
    val assets: List<Asset>,

    // Optional fields; absent => null.
    @Serializable(with = GeometryLevelSerializer::class) val geometry: GeometryLevel? = null,
    val interiorPoint: Coordinate? = null,
    val lineup: PackLineup? = null,
    val areaRev: Int? = null,
) {
    /** True when the pack's geometry level is approximate. */
    val isApproximate: Boolean get() = geometry == GeometryLevel.approximate
}
