/*
 * Width and height pair in canvas points, with Zero as the empty size.
 */
package com.prirator.mirage.ui.map

/** Canvas/frame size in canvas points. */
data class MapSize(val width: Double, val height: Double) {
    companion object { val Zero: MapSize = MapSize(0.0, 0.0) }
}
