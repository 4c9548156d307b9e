/*
 * Groups an offset, a scale and a rotation into one value.
 */
package com.prirator.mirage.ui.map

data class RevealHold(
    val offset: MapPoint,
    val scale: Double,
    val rotation: Double,
)
