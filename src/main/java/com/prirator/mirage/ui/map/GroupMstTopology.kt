/*
 * Holds one group's id, name, tint index, present friend count and MST edges.
 */
package com.prirator.mirage.ui.map

data class GroupMstTopology(
    val id: String,
    val name: String,
    val tintIndex: Int,
    val presentFriendCount: Int,
    val edges: List<MstEdgeRef>,
)
