/*
 * Pairs a friend map item with its map point and drawing tints.
 */
package com.prirator.mirage.ui.map

import androidx.compose.ui.graphics.Color

internal data class StaticFriend(
    val item: MapFriendItem,
    val mapPoint: MapPoint,
    val groupTintIndices: List<Int>,
    val primaryTint: Color,
)
