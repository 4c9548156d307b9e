package com.prirator.mirage.core

import kotlinx.serialization.Serializable

/**
 * A photo paired with the place it was resolved to, or a `null` [place] when it could not be
 * placed.
 */
@Serializable
public data class PhotoMatch(
    val item: PhotoItem,
    val place: PhotoPlace?,
)
