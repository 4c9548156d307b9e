/*
 * Immutable legend entry with tint index and present-friend count; isDirect defaults to false.
 */
package com.prirator.mirage.ui.map

data class ConstellationLegendItem(
    val id: String,
    val name: String,
    val tintIndex: Int,
    val presentFriendCount: Int,
    val isDirect: Boolean = false,
)
