/*
 * Summarizes pending friend requests for a badge. The counts come from the incoming and outgoing
 * lists, and there is no badge when both lists are empty.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.core.model.Friendships

/** Pending friend requests, incoming and outgoing together. */
internal data class PendingRequestsBadge(val count: Int, val incomingCount: Int) {
    /** Someone waiting for an answer, not merely an invite out. */
    val hasIncoming: Boolean get() = incomingCount > 0

    /** Spoken label that also says how many requests are waiting on the user. */
    val accessibilityLabel: String get() {
        // A count of 1 reads "1 request"; a count of 3 reads "3 requests".
        val requests = if (count == 1) "1 request" else "$count requests"
        return if (hasIncoming) "Add friend, $requests, $incomingCount waiting for you"
        else "Add friend, $requests"
    }

    companion object {
        fun from(friendships: Friendships): PendingRequestsBadge? {
            val all = friendships.incoming.size + friendships.outgoing.size
            // This is true only when both lists are empty, so callers get null rather than a
            // zero-count badge.
            if (all <= 0) return null
            return PendingRequestsBadge(count = all, incomingCount = friendships.incoming.size)
        }
    }
}
