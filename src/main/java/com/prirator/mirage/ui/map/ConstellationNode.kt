/*
 * Immutable map point keyed by id, flagging the user entry and staleness, which defaults to false.
 */
package com.prirator.mirage.ui.map

internal data class ConstellationNode(
    val id: String,
    val point: MapPoint,
    val isUser: Boolean,
    val isStale: Boolean = false,
)
