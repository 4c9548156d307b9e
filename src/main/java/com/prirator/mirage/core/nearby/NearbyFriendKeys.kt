package com.prirator.mirage.core.nearby

import kotlinx.serialization.Serializable

/**
 * What a friend publishes so mutual friends can find them: their user id and
 * their day keys.
 */
@Serializable
data class NearbyFriendKeys(val id: String, val keys: List<NearbyDayKey>)
