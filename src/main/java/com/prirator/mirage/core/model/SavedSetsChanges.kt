/*
 * Serializable wrapper carrying an ordered list of SavedSetChange entries as one batch.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SavedSetsChanges(
    val changes: List<SavedSetChange>,
)
