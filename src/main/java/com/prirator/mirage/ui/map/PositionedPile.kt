/*
 * Carries a pile's members and display attributes together with the screen point where it is
 * drawn.
 */
package com.prirator.mirage.ui.map

data class PositionedPile(
    val id: String,
    val members: List<MapFriendItem>,
    val screenPoint: MapPoint,
    val groupTintIndices: List<Int>,
    val hasPearlRing: Boolean,
    val stageName: String?,
    val allStale: Boolean,
    val freshestAgeSeconds: Double,
)
