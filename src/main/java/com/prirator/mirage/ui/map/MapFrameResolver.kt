package com.prirator.mirage.ui.map

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.Pack

/**
 * The user dot's map point at [coordinate]. Off-grounds, or without a coordinate, there is no dot.
 */
fun userDotPoint(coordinate: Coordinate?, isUserOnGrounds: Boolean, projection: MapProjection): MapPoint? =
    if (!isUserOnGrounds || coordinate == null) null else projection.point(coordinate)

/**
 * The user dot's point when [coordinate] lies inside the pack's boundary; null otherwise.
 */
fun centrePoint(
    coordinate: Coordinate?,
    isUserOnGrounds: Boolean,
    pack: Pack,
    projection: MapProjection
): MapPoint? =
    if (coordinate != null && Geometry.contains(pack.boundary, coordinate)) userDotPoint(coordinate, isUserOnGrounds, projection) else null
