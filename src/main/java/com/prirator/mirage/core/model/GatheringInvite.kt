/*
 * Serializable pair of string ID lists, one for groups and one for users.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GatheringInvite(
    val groupIds: List<String>,
    val userIds: List<String>,
)
