/*
 * Serializable record of one gathering invitation: its identity, code, inviting member and time,
 * and its schedule, with alwaysOn and a time zone name kept as plain values.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Each Instant goes through InstantSerializer, and endsAt defaults to null, so input without it
 * still decodes.
 */
@Serializable
data class GatheringInvitation(
    val gatheringId: String,
    val name: String,
    val code: String,
    val invitedBy: Member,
    @Serializable(with = InstantSerializer::class)
    val invitedAt: Instant,
    val alwaysOn: Boolean,
    @Serializable(with = InstantSerializer::class)
    val startsAt: Instant,
    @Serializable(with = InstantSerializer::class)
    val endsAt: Instant? = null,
    val timeZone: String,
)
