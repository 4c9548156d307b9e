/*
 * One pile placed at a single map point, listing the ids of its members.
 */
package com.prirator.mirage.ui.map

internal data class FriendPilePlacement(
    val id: String,
    val memberIds: List<String>,
    val point: MapPoint,
)
