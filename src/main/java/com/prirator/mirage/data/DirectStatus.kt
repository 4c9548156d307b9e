/*
 * Classifies one user's relationship from a Friendships snapshot: an accepted friend carrying my
 * level, a pending incoming or outgoing request, or none.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.core.model.Level

sealed interface DirectStatus {
    data class Friend(val level: Level) : DirectStatus
    data object Incoming : DirectStatus
    data object Outgoing : DirectStatus
    data object None : DirectStatus
    companion object {
        fun of(userId: String, f: Friendships): DirectStatus {
            val friend = f.friends.firstOrNull { it.user.id == userId }
            // The order sets precedence, so a user who is also listed among requests still counts
            // as Friend.
            return when {
                friend != null -> Friend(friend.myLevel)
                f.incoming.any { it.user.id == userId } -> Incoming
                f.outgoing.any { it.user.id == userId } -> Outgoing
                else -> None
            }
        }
    }
}
