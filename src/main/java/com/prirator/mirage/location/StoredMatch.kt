package com.prirator.mirage.location

import com.prirator.mirage.core.model.InstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A stored location match for an asset.
 */
@Serializable
data class StoredMatch(
    val assetId: String,
    val setId: String?,
    val zoneId: String?,
    val stageId: String?,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    val isVideo: Boolean,
)
