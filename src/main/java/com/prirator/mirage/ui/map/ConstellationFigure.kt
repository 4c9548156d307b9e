/*
 * Immutable value for one named constellation: its tint index, present-friend count and edge list.
 */
package com.prirator.mirage.ui.map

data class ConstellationFigure(
    val id: String,
    val name: String,
    val tintIndex: Int,
    val presentFriendCount: Int,
    val edges: List<ConstellationEdge>,
)
