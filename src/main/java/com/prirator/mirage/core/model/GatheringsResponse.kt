/*
 * Serializable payload pairing a list of gatherings with a list of invitations.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GatheringsResponse(
    val gatherings: List<Gathering>,
    val invitations: List<GatheringInvitation>,
)
