/*
 * Serializable level entry keyed by id; level may be absent and decode as null, but defaultLevel
 * is required.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PersonLevel(
    val id: String,
    val level: Level? = null,
    val defaultLevel: Level
) {
    // The explicitly set level, falling back to the default one.
    val effectiveLevel: Level
        get() = level ?: defaultLevel
}
