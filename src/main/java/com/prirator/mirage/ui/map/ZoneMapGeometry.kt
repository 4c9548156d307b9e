package com.prirator.mirage.ui.map

/**
 * A zone's geometry in map space: its center and the distance from that center to the
 * farthest corner.
 */
internal data class ZoneMapGeometry(val centerMap: MapPoint, val maxCornerDistMap: Double)
