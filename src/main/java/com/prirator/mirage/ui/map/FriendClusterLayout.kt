/*
 * Layout result that holds single map points keyed by string id plus a list of pile placements.
 */
package com.prirator.mirage.ui.map

internal data class FriendClusterLayout(
    val singlePoints: Map<String, MapPoint>,
    val piles: List<FriendPilePlacement>,
)
