/*
 * Passes the user id unchanged to the friendships service's remove call.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.AppServices

/** Removes this person (personSharingRemove) via FriendshipsService.remove. */
suspend fun personSharingRemove(services: AppServices, userId: String) {
    services.friendships.remove(userId)
}
