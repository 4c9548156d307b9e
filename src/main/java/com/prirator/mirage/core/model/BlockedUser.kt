package com.prirator.mirage.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A companion the account holder has blocked.
 *
 * Wire shape: `photo_url` (not `photoUrl`) and an explicit `hasPhoto` field.
 *
 * [photoUrl] is itself gated by `hasPhoto`: no photo URL is returned when `hasPhoto` is
 * false, even if `photo_url` carries a non-null value. The raw wire value is kept private -
 * every caller reads [photoUrl], the single gate.
 */
@Serializable
data class BlockedUser(
    val id: String,
    val name: String? = null,
    @SerialName("photo_url")
    private val photoUrlOnWire: String? = null,
    val hasPhoto: Boolean = true,
) {
    /**
     * The companion's thumbnail URL, null unless this record actually has a photo. Gated by
     * [hasPhoto].
     */
    val photoUrl: String? get() = photoUrlOnWire.takeIf { hasPhoto }
}
