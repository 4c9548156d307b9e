/*
 * Serializable result pairing an image URL and its pixel width and height with affine values, an
 * optional credit, and an upload flag.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MapResult(
    val imageUrl: String,
    val width: Int,
    val height: Int,
    val affine: List<Double>,
    val credit: String? = null,
    /** True when the image comes from an upload. */
    val fromUpload: Boolean,
)
