package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * A friend's position together with their event history
 */
@Serializable
data class FriendDetail(
        val friend: FriendPosition?,
        val history: EventsResponse?
)
