/*
 * Builds the friend list that merges group co-members with direct friendships, in first-seen
 * order.
 */
@file:JvmName("GroupsServiceKt")

package com.prirator.mirage.data

import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.core.model.Group

// Merges group members (other than [myId]) and direct friends into one roster keyed by user id.
fun rosterUnion(groups: List<Group>, direct: Friendships, myId: String?): List<Friend> {
    // A LinkedHashMap keeps insertion order, so group members come first in group order and
    // direct-only friends follow.
    val byId = LinkedHashMap<String, Friend>()
    for (g in groups) for (m in g.members) {
        if (m.id == myId) continue
        byId[m.id] = byId[m.id]?.copy(groupIds = byId[m.id]!!.groupIds + g.id)
            ?: Friend(m.id, m.name, m.photoUrl, groupIds = listOf(g.id))
    }
    // A direct friend already found through a group keeps that group's name, photo and ids and is
    // only flagged direct.
    for (f in direct.friends) {
        byId[f.user.id] = byId[f.user.id]?.copy(isDirect = true)
            ?: Friend(f.user.id, f.user.name, f.user.photoUrl, groupIds = emptyList(), isDirect = true)
    }
    return byId.values.toList()
}
