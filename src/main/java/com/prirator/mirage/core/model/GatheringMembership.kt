package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A user's membership in a gathering.
 *
 * @property id Membership id.
 * @property joinedAt When the user joined.
 * @property endedAt Null while the user is still present.
 * @property endedBy Why the membership ended (null while still present).
 * @property switchState Switch state of the membership, serialized under the name `switch`.
 */
@Serializable
data class GatheringMembership(
    val id: String,
    @Serializable(with = InstantSerializer::class)
    val joinedAt: Instant,
    @Serializable(with = InstantSerializer::class)
    val endedAt: Instant? = null,
    @Serializable(with = EndedBySerializer::class)
    val endedBy: EndedBy? = null,
    @SerialName("switch")
    val switchState: GatheringSwitch? = null,
) {
    /** True while the user is still present (endedAt is null). */
    val isOpen: Boolean get() = endedAt == null
}
