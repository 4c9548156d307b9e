/*
 * Serializable reply pairing a token string with a Me value.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val user: Me,
)
