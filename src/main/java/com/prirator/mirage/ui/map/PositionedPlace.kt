/*
 * Puts a map place at a screen point, with a visibility value.
 */
package com.prirator.mirage.ui.map

data class PositionedPlace(
    val place: MapPlace,
    val screenPoint: MapPoint,
    val visibility: Double,
) {
    val id: String get() = place.id
}
