/*
 * Holds one response snapshot of a timestamp, revision numbers, entity tags and friend positions,
 * read and written through kotlinx.serialization.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Properties that default to null may be absent from decoded input, and `now` is converted only
 * through InstantSerializer.
 */
@Serializable
public data class FriendsResponse (
    @Serializable(with = InstantSerializer::class)
    val now: Instant,
    val packRev: Int,
    val scheduleRev: Int,

    val groupsEtag: String,
    val friendshipsEtag: String,
    val friends: List<FriendPosition>,
    val nearbyEtag: String? = null,
    val here: Boolean? = null,

    val guestsEtag: String? = null,
    val looking: Looking? = null,
    val friendsSavedSetsEtag: String? = null,
)
