/*
 * Serializable theme of three string values, reading the JSON key accent_2 into accent2.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PackTheme(
    val accent: String,
    @SerialName("accent_2") val accent2: String,
    val glow: String
)
