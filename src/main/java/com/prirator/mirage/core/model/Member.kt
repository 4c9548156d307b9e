/*
 * Serializable member record whose JSON field photo_url stays private and is read only through
 * photoUrl.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because hasPhoto defaults to true, JSON without that key leaves photo_url visible as sent.
 */
@Serializable
data class Member(
    val id: String,
    val name: String,
    @SerialName("photo_url") private val photoUrlOnWire: String? = null,
    val hasPhoto: Boolean = true,
) {
    /** The wire photo URL, or null when [hasPhoto] is false. */
    val photoUrl: String? get() = if (hasPhoto) photoUrlOnWire else null
}
