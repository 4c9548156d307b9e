/*
 * Serializable pair of a kind string and a URL string.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Link(
    val kind: String,
    val url: String,
)
