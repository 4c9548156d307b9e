/*
 * Serializable reply pairing a session id and a friend's position with three instants.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Every Instant field is encoded and decoded through InstantSerializer.
 */
@Serializable
data class LookAnswer(
    @Serializable(with = InstantSerializer::class) val now: Instant,
    val sessionId: String,
    @Serializable(with = InstantSerializer::class) val expiresAt: Instant,
    @Serializable(with = InstantSerializer::class) val endsAt: Instant,
    val friend: FriendPosition,
)
