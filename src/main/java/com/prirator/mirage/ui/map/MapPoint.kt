/*
 * A plain two-dimensional point in map space, with a shared origin constant.
 */
package com.prirator.mirage.ui.map

data class MapPoint(
    val x: Double,
    val y: Double,
) {
    companion object {
        val Zero = MapPoint(0.0, 0.0)
    }
}
