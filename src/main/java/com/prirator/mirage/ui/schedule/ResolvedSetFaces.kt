/*
 * Pairs a set's friends with their known ages keyed by friend id; a friend with no age entry is
 * never stale.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.data.Friend
import com.prirator.mirage.ui.components.AgeFormatting

data class ResolvedSetFaces(
    val friends: List<Friend>,
    val agesById: Map<String, Double> = emptyMap(),
) {
    /** Smallest age across the set, or null when no ages are known. */
    val freshestAge: Double? = agesById.values.minOrNull()

    fun isStale(friend: Friend): Boolean = agesById[friend.id]?.let(AgeFormatting::isStale) ?: false
}
