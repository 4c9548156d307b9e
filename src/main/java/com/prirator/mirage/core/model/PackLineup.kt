package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/** A lineup: days, stages and acts. Missing or null lists decode as empty. */
@Serializable
data class PackLineup(
    @Serializable(with = NullAsEmptyListSerializer::class)
    val days: List<LineupDay> = emptyList(),
    @Serializable(with = NullAsEmptyListSerializer::class)
    val stages: List<LineupStage> = emptyList(),
    @Serializable(with = NullAsEmptyListSerializer::class)
    val acts: List<Act> = emptyList(),
)
