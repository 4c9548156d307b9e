package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * A friend's watched set: [setId] identifies the set, [seconds] is how much of it
 * was watched, and [with] lists who watched it alongside.
 *
 * [with] is optional in the serialized form and defaults to an empty list.
 */
@Serializable
data class FriendWatchedSet(
    val setId: String,
    val seconds: Int,
    val with: List<String> = emptyList(),
)
