package com.prirator.mirage.ui.map

import com.prirator.mirage.core.logic.OverviewQuad

/**
 * One frame's resolved map: the camera values plus the positioned friends, piles, constellation
 * figures, rings, places and the label placement the view renders.
 */
data class MapFrameLayout(
    val scale: Double,
    val offset: MapPoint,
    val rotation: Double,
    val visibleMapRect: MapRect,
    val visibleMapQuad: OverviewQuad,
    val fitScale: Double,
    val relativeZoom: Double,
    val viewportSize: MapSize,
    val userScreenPoint: MapPoint?,
    val friends: List<PositionedFriend>,
    val friendPointById: Map<String, MapPoint>,
    val piles: List<PositionedPile> = emptyList(),
    val pilePointById: Map<String, MapPoint> = emptyMap(),
    val figures: List<ConstellationFigure>,
    val directEdges: List<ConstellationEdge>,
    val zoneOnlyRings: List<ZoneOnlyRing>,
    val places: List<PositionedPlace>,
    val placeById: Map<String, PositionedPlace>,
    /** The label placer's output for this frame. */
    val placement: MapLabelPlacer.PlacementResult
)
