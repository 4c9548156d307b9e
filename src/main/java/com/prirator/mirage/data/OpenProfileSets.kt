/*
 * Caches one contact's watched sets for a festival and refreshes them through conditional reads
 * that send back the last tag.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.FriendWatchedSet

/**
 * The sets one contact watches at one festival, read on demand through [reread].
 */
class OpenProfileSets(private val friends: FriendsService, private val festivalId: String, private val userId: String) {

    /** The tag of the last fresh reply, sent back with the next read. */
    private var etag: String? = null

    /** Null until the first fresh reply lands. */
    var sets: List<FriendWatchedSet>? = null
        private set

    /** One read. Only a fresh reply replaces the cached lists and tag. */
    suspend fun reread() {
        val fetched = friends.friendSets(festivalId, userId, etag)
        // Any other reply keeps the earlier sets and tag, so a reread never resets sets to null.
        if (fetched is Fetched.Fresh) {
            sets = fetched.value.sets
            etag = fetched.etag
        }
    }
}
