/*
 * Serializable payload linking a sharing user to one day and the ids of its sets.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SavedDayShare(
    val user: User,
    val dayId: String,
    val setIds: List<String>,
) {
    /**
     * If photoUrl is absent from the input, it decodes as null.
     */
    @Serializable
    data class User(
        val id: String,
        val name: String,
        val photoUrl: String? = null,
    )
}
