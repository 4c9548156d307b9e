package com.prirator.mirage.core.model

import java.time.Instant

import kotlinx.serialization.Serializable

/** Body for creating a gathering; `starts_at`/`ends_at` are serialized as null (not omitted) when absent. */
@Serializable(with = CreateGatheringBodySerializer::class)
data class CreateGatheringBody(
    val requestId: String,
    val name: String,
    val area: AreaInput,
    val alwaysOn: Boolean,
    val startsAt: Instant? = null,
    val endsAt: Instant? = null,
    val invite: GatheringInvite,
)
