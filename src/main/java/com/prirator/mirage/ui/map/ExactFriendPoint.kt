/*
 * Immutable friend location keyed by id, holding its map point and whether it is stale.
 */
package com.prirator.mirage.ui.map

internal data class ExactFriendPoint(
    val id: String,
    val point: MapPoint,
    val isStale: Boolean,
)
