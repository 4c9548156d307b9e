/*
 * Serializable value holding a stage's id, name and an integer order.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LineupStage(
    val id: String,
    val name: String,
    val order: Int,
)
