/*
 * Forwards one user id straight to the friendships service to end a request.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.AppServices

/** Ends the request with this person (personSharingEndRequest) via FriendshipsService.endRequest. */
suspend fun personSharingEndRequest(services: AppServices, userId: String) {
    services.friendships.endRequest(userId)
}
