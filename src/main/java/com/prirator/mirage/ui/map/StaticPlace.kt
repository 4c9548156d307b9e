/*
 * Pairs a place with its map point, stage tier and forced-filter flag.
 */
package com.prirator.mirage.ui.map

internal data class StaticPlace(
    val place: MapPlace,
    val mapPoint: MapPoint,
    val stageTier: MapLabelPlacer.StageTier?,
    val isFilterForced: Boolean,
)
