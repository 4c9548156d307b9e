/*
 * Serializable card with an image URL, a title and a subtitle.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class FestivalCard(
    val imageUrl: String,
    val title: String,
    val subtitle: String,
)
