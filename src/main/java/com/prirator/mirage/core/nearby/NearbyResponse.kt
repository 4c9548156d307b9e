/*
 * Turns the server's key bundle of day-stamped Base64 text keys into maps from date to raw key
 * bytes, for the user and for one friend at a time.
 */
package com.prirator.mirage.core.nearby

import com.prirator.mirage.core.model.InstantSerializer
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import kotlinx.serialization.Serializable

/** The key bundle returned by the server. */
@Serializable
data class NearbyResponse(
    @Serializable(with = InstantSerializer::class)
    val now: Instant,
    val own: List<NearbyDayKey>,
    val friends: List<NearbyFriendKeys>,
) {
    /** This user's own keys, by day. */
    fun ownKeys(): Map<LocalDate, ByteArray> = decode(own)

    /** The keys of one friend, by day, or empty if not found. */
    fun friendKeys(userId: String): Map<LocalDate, ByteArray> =
        decode(friends.firstOrNull { it.id == userId }?.keys ?: emptyList())

    /**
     * Days parse as ISO dates. If a day repeats, associate keeps the later key. A malformed day or
     * key throws instead of being skipped.
     */
    private fun decode(keys: List<NearbyDayKey>): Map<LocalDate, ByteArray> =
        keys.associate { LocalDate.parse(it.day) to Base64.getDecoder().decode(it.key) }
}
