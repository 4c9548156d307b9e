/*
 * Serializable day record; id, label and date stay unparsed strings.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LineupDay(
    val id: String,
    val label: String,
    val date: String,
)
