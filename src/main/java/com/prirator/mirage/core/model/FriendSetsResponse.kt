/*
 * Wraps friends' watched sets; an absent sets field decodes as null.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FriendSetsResponse(
    val sets: List<FriendWatchedSet>? = null,
)
