package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

// An act is a single performance: a name, day, stage and time. It is a separate
// record that refers to its artists by id.
//
// A missing or null `artistIds` decodes as an empty list. `dayId`, `stageId`,
// `startsAt` and `endsAt` are optional and default to null.
@Serializable
data class Act(
    val id: String,
    @Serializable(with = NullAsEmptyListSerializer::class)
    val artistIds: List<String> = emptyList(),
    val name: String,
    val dayId: String? = null,
    val stageId: String? = null,
    @Serializable(with = InstantSerializer::class)
    val startsAt: Instant? = null,
    @Serializable(with = InstantSerializer::class)
    val endsAt: Instant? = null,
)
