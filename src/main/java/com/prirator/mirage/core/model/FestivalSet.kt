/*
 * Holds one festival set as an immutable serializable record, tying it to a stage, a day and
 * artists by string ids.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * No check ties endsAt to startsAt, and either time may be null.
 */
@Serializable
public data class FestivalSet(
    val id: String,
    val stageId: String,
    val dayId: String,
    @Serializable(with = SetKindSerializer::class)
    val kind: SetKind,
    val title: String,
    val artistIds: List<String>,
    val description: String?,
    @Serializable(with = InstantSerializer::class)
    val startsAt: Instant?,
    @Serializable(with = InstantSerializer::class)
    val endsAt: Instant?,
)
