package com.prirator.mirage.nearby

import com.prirator.mirage.core.nearby.NearbyResponse
import kotlinx.serialization.Serializable

/** Keys held for an account and festival, with the response's etag. */
@Serializable
data class HeldKeys(
    val accountId: String,
    val festivalId: String,
    val etag: String?,
    val response: NearbyResponse,
)
