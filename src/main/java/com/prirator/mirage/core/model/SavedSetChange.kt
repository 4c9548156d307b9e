/*
 * Serializable record stating whether one set, by id, is saved or not.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SavedSetChange(
    val setId: String,
    val saved: Boolean,
)
