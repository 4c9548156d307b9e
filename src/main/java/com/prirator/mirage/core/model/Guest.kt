package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// joinedAt may include up to nine fractional digits — see InstantSerializer for how they're preserved.
@Serializable
data class Guest(
    val id: String,
    val name: String,
    /** Raw wire photo_url — private. The photoUrl computed property below gates on hasPhoto. */
    @SerialName("photo_url") private val photoUrlOnWire: String? = null,
    val hasPhoto: Boolean = true,
    val isOwner: Boolean,
    @Serializable(with = InstantSerializer::class) val joinedAt: Instant,
    /** Optional on/off state; absent when the wire doesn't carry it. */
    val on: Boolean? = null,
) {
    /** Returns null when the guest hasn't sent a photo —
     * hasPhoto gates the URL here so a stale wire value can't confuse callers. */
    val photoUrl: String? get() = if (hasPhoto) photoUrlOnWire else null
}
