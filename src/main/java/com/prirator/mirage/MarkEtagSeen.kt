/*
 * Marks the friends response's nearby etag as seen for that festival in services.nearbyKeys.
 */
package com.prirator.mirage

import com.prirator.mirage.core.model.FriendsResponse

internal suspend fun markEtagSeen(services: AppServices, festivalId: String, response: FriendsResponse) {
	services.nearbyKeys.etagSeen(festivalId, response.nearbyEtag)
}
