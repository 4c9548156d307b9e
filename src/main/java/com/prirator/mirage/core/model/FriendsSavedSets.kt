/*
 * Kotlinx-serializable value type where each Row pairs one id with its set ids, and nothing checks
 * either list for repeated ids.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * Saved set ids grouped per friend.
 */
@Serializable
public data class FriendsSavedSets(
    val friends: List<Row>,
) {
    @Serializable
    public data class Row(
        val id: String,
        val setIds: List<String>,
    )
}
