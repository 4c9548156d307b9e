/*
 * Serializable snapshot of a gathering as one requester sees it, with ownership and start/end
 * checks computed from its own fields.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable
import com.prirator.mirage.core.mirageJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

@Serializable
data class Gathering(
    val id: String,
    val name: String,
    val description: String = "",
    val code: String,
    val linkUrl: String,
    /** The Creator. */
    val owner: Member? = null,
    /** Whether the Creator has left. */
    val ownerLeft: Boolean = false,
    val alwaysOn: Boolean,
    @Serializable(with = InstantSerializer::class) val startsAt: Instant,
    @Serializable(with = InstantSerializer::class) val endsAt: Instant? = null,
    /** Set once the gathering has been ended; a set `endedAt` means it's over. */
    @Serializable(with = InstantSerializer::class) val endedAt: Instant? = null,
    val timeZone: String,
    val center: Coordinate,
    val radiusM: Double,
    /** [lon, lat] pairs. */
    @Serializable(with = LonLatPolygonSerializer::class) val boundary: List<Coordinate>,
    val areaRev: Int,
    val packRev: Int,
    val scheduleRev: Int,
    /** Upload ids of the reference Scenes. */
    val referenceUploadIds: List<String> = emptyList(),
    /** The requester's membership, if any. */
    val me: GatheringMembership? = null,
    val guests: List<Guest>,
    val guestsEtag: String
) {
    /**
     * False when the requester has no membership, because the safe call yields null and null never
     * equals true.
     */
    val isOpen: Boolean get() = me?.isOpen == true

    /**
     * With no owner the left side is null, which never matches the non-null userId, so this
     * returns false.
     */
    fun isOwnedBy(userId: String): Boolean = owner?.id == userId

    /**
     * A set endedAt means over at any time; otherwise, with no endsAt, it is never over. With
     * endsAt 18:00, now 18:00 already counts as over.
     */
    fun isOver(now: Instant): Boolean {
        return endedAt != null || now >= (endsAt ?: return false)
    }

    /**
     * Inclusive: started from the exact startsAt instant onward.
     */
    fun hasStarted(now: Instant): Boolean = now >= startsAt
}

/*
 * Decodes JSON through the shared mirageJson settings, yielding null on mismatch.
 */
fun <T> decodeOrNull(
    serializer: KSerializer<T>,
    json: JsonObject
): T? = try {
    // Serialization errors extend IllegalArgumentException, so mismatches are caught below; other
    // exceptions propagate.
    mirageJson.decodeFromJsonElement(serializer, json)
} catch (_: IllegalArgumentException) {
    null // JSON doesn't match the serializer
}
