/*
 * Passes the user id unchanged to the friendships service's request call.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.AppServices

/** Sends a request to this person (personSharingRequest) via FriendshipsService.request. */
suspend fun personSharingRequest(services: AppServices, userId: String) {
    services.friendships.request(userId)
}
