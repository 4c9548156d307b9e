package com.prirator.mirage.ui.map

/** An edge between two members in a group's MST topology. */
data class MstEdgeRef(
    val fromId: String,
    val toId: String,
    /** Phase offset for the edge's shimmer animation. */
    val shimmerPhase: Double,
)
