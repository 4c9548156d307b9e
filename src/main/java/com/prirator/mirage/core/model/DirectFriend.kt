/*
 * Serializable record of a friend member, my level toward them and the instant since, with level
 * and instant written by custom serializers.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DirectFriend(
    val user: Member,
    @Serializable(with = LevelSerializer::class) val myLevel: Level,
    @Serializable(with = InstantSerializer::class) val since: Instant,
)
