package com.prirator.mirage.core.nearby

import kotlinx.serialization.Serializable

/**
 * One day's key for a friend: the day string and the key as a hex string.
 */
@Serializable
data class NearbyDayKey(val day: String, val key: String)
