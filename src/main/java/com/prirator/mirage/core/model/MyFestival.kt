/*
 * Serializable record linking a festival id to optional going and attended instants.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Both instants default to null, so JSON that omits them still decodes.
 */
@Serializable
data class MyFestival(
    val id: String,
    @Serializable(with = InstantSerializer::class) val goingAt: Instant? = null,
    @Serializable(with = InstantSerializer::class) val attendedAt: Instant? = null,
)
