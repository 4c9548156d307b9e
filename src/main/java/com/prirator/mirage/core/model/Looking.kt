/*
 * Serializable message carrying only an expiry Instant, encoded through InstantSerializer.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Looking(@Serializable(with = InstantSerializer::class) val expiresAt: Instant)
