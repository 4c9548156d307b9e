/*
 * Serializable festival day record from a pack: its id, display label and time span.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FestivalDay(
    val id: String,
    val label: String,
    @Serializable(with = InstantSerializer::class) val startsAt: Instant,
    @Serializable(with = InstantSerializer::class) val endsAt: Instant,
)
