/*
 * Serializable pairing of a Member with a creation Instant, encoded through InstantSerializer.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FriendRequest(
    val user: Member,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant,
)
