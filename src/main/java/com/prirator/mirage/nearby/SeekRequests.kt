/*
 * Sends seek requests to the server and records, per user id, the elapsed-clock time of the last
 * successful or rate-limited ask in a StateFlow map. isAsked compares that time with the current
 * clock against a two-minute window. Other errors propagate before anything is recorded, so a
 * failed ask never marks the user as asked.
 */
package com.prirator.mirage.nearby

import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.data.ApiError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Asks the server for a friend to seek, and remembers in memory when each friend was last asked.
 * A rate-limited ask (429) counts as asked; any other error is rethrown.
 */
class SeekRequests(
    private val api: ApiClient,
    /** The clock, in milliseconds, the asked window is measured on. */
    private val elapsedMs: () -> Long,
) {
    private val _askedAt = MutableStateFlow<Map<String, Long>>(emptyMap())
    val askedAt: StateFlow<Map<String, Long>> = _askedAt

    /**
     * True if [userId] was asked within the last [ASKED_MS]. In memory only, so it does not survive the
     * process.
     */
    fun isAsked(userId: String): Boolean =
        _askedAt.value[userId]?.let { elapsedMs() - it < ASKED_MS } == true

    suspend fun ask(festivalId: String, userId: String) {
        try {
            api.seek(festivalId, userId)
        } catch (e: ApiError) {
            // A rate-limited ask still counts as asked.
            if (e.status != 429) throw e
        }
        // Each ask replaces that user's time in a new map, so askedAt emits. For example, a user
        // asked at 10_000 ms counts as asked until 129_999 ms.
        _askedAt.value = _askedAt.value + (userId to elapsedMs())
    }

    companion object {
        /** How long an ask counts as fresh. */
        const val ASKED_MS = 2 * 60_000L
    }
}
