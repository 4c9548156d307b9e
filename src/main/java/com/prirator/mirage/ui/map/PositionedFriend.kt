/*
 * Places one friend item at a screen point with its group tints.
 */
package com.prirator.mirage.ui.map

data class PositionedFriend(
    val item: MapFriendItem,
    val screenPoint: MapPoint,
    val groupTintIndices: List<Int>,
) {
    val id: String get() = item.id
}
