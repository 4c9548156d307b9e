/*
 * Holds a map image's URL, pixel size, affine coefficients, and optional credit and tiles.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * Because credit and tiles have defaults, decoded input may leave them out.
 */
@Serializable
data class MapInfo(
    val imageUrl: String,
    val width: Int,
    val height: Int,
    val affine: List<Double>,
    val credit: String? = null,
    val tiles: MapTilesInfo? = null,
)
