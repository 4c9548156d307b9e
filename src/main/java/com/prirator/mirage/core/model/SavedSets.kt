/*
 * Serializable list of saved set IDs; shareToken may be absent, decoding to null.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SavedSets(
    val setIds: List<String>,
    val shareToken: String? = null,
)
