/*
 * Serializable wrapper holding a list of BlockedUser entries under the field users.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Blocked(
    val users: List<BlockedUser>,
)
