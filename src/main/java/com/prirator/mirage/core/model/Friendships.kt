/*
 * Kotlinx-serializable value type made of three separate lists, with no check linking or
 * deduplicating entries across them.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * Friendship graph: accepted friends plus incoming and outgoing requests.
 */
@Serializable
public data class Friendships(
    val friends: List<DirectFriend>,
    val incoming: List<FriendRequest>,
    val outgoing: List<FriendRequest>,
) {
    public companion object {
        /**
         * Shared instance with all three lists empty; since this is a data class, it equals any
         * other Friendships built from empty lists.
         */
        public val EMPTY: Friendships = Friendships(emptyList(), emptyList(), emptyList())
    }
}
