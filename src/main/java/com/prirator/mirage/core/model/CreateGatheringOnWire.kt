package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/** Wire payload for creating a gathering. */
@Serializable
internal data class CreateGatheringOnWire(
    val requestId: String,
    val name: String,
    @Serializable(AreaInputSerializer::class) val area: AreaInput,
    val alwaysOn: Boolean,
    @Serializable(InstantSerializer::class) val startsAt: Instant? = null,
    @Serializable(InstantSerializer::class) val endsAt: Instant? = null,
    val invite: GatheringInvite,
)
