/*
 * Holds a name and a member count, serializable with kotlinx.serialization.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class InvitePreview(
    val name: String,
    val memberCount: Int,
)
