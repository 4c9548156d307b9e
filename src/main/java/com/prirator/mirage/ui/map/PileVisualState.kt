/*
 * Holds a pile's members and display attributes, the same fields as PositionedPile without a
 * screen point.
 */
package com.prirator.mirage.ui.map

internal data class PileVisualState(
    val id: String,
    val members: List<MapFriendItem>,
    val groupTintIndices: List<Int>,
    val hasPearlRing: Boolean,
    val stageName: String?,
    val allStale: Boolean,
    val freshestAgeSeconds: Double,
)
