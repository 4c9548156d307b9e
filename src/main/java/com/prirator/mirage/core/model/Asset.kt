/*
 * Serializable value pairing a URL string with its size in bytes, stored as an Int.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Asset(
    val url: String,
    val bytes: Int,
)
