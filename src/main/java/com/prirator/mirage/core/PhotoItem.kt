package com.prirator.mirage.core

import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.InstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

// A photo or video asset with its capture time and optional location.
@Serializable
data class PhotoItem(
    val assetId: String,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    val coordinate: Coordinate?,
    val isVideo: Boolean,
)
