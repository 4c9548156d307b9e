/*
 * Blocks the user, then refreshes groups; a throwing block skips the refresh.
 */
package com.prirator.mirage.data

/** Blocks [userId], then refreshes [groups]. */
suspend fun blockAndRefresh(userId: String, friendships: FriendshipsService, groups: GroupsService) {
    friendships.block(userId)
    groups.refresh()
}
