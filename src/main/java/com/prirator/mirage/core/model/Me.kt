/*
 * Serializable user profile; createdAt goes through InstantSerializer because
 * kotlinx.serialization has no built-in java.time.Instant serializer.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val id: String,
    val name: String?,
    val photoUrl: String?,
    @Serializable(InstantSerializer::class)
    val createdAt: Instant,
    val friendCode: String,
    val friendUrl: String,
)
