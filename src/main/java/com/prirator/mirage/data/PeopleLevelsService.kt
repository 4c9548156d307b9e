/*
 * Keeps a map of person levels in step with the server. The constructor loads the saved snapshot,
 * refresh() fetches conditionally, setLevel() writes one row and merges it, and reset() wipes
 * everything. Every accepted snapshot passes through adopt(), which persists before publishing. A
 * write counter lets setLevel() invalidate a refresh that is still awaiting the network.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.Level
import com.prirator.mirage.core.model.PeopleLevelsResponse
import com.prirator.mirage.core.model.PersonLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/**
 * Holds each person's level, keyed by user id, persisted on disk together with the ETag of the
 * last `GET /groups/people-levels` result it came from.
 */
class PeopleLevelsService(
    private val api: ApiClient,
    private val disk: Disk,
) {
    private val _levels = MutableStateFlow<Map<String, PersonLevel>>(emptyMap())
    val levels: StateFlow<Map<String, PersonLevel>> = _levels
    private var etag: String? = null

    // Bumped on every setLevel() and reset() — see refresh().
    private var writesFinished = 0

    init {
        // A null read leaves the map empty and the etag null.
        val saved = disk.readOrNull(SavedFile.serializer(), SAVED)
        if (saved != null) {
            etag = saved.etag
            _levels.value = saved.people.associateBy { it.id }
        }
    }

    /**
     * Re-fetches the effective levels (`refresh()`).
     *
     * Conditional: sends the stored ETag, and a 304 leaves the cached map untouched and the stored
     * ETag unchanged. Snapshot-guarded: a response that arrives after a `setLevel()` finished
     * during the await is discarded entirely — including the ETag.
     */
    suspend fun refresh() {
        val writesAtStart = writesFinished
        val result = api.peopleLevels(etag)
        if (result !is Fetched.Fresh) return // 304 — nothing to adopt, not even the etag
        // The counter is bumped only after the server confirms a write. If writesFinished was 3 at
        // start and a setLevel() returns during the await, it becomes 4, and this response is
        // discarded as possibly older than that write.
        if (writesAtStart != writesFinished) return // a write landed already — stale, drop it
        val people = result.value.people
        adopt(people = people, etag = result.etag)
    }

    /** Sets (or clears) one person's level override; adopts the new row into the cached map. */
    suspend fun setLevel(userId: String, level: Level?): PersonLevel {
        val assigned = api.setPersonLevel(userId, level)
        writesFinished++ // invalidates any refresh() in flight
        adopt(people = (_levels.value + (assigned.id to assigned)).values.sortedBy { it.id }, etag = null)
        return assigned
    }

    /** Drops the snapshot and its persisted rows (logout clean slate). */
    fun reset() {
        writesFinished++ // invalidates any refresh() in flight
        disk.remove(SAVED)
        etag = null
        _levels.value = emptyMap()
    }

    @Serializable
    private data class SavedFile(val people: List<PersonLevel>, val etag: String?)

    // Persists the snapshot + etag, then publishes the map keyed by user id.
    private fun adopt(people: List<PersonLevel>, etag: String?) {
        /**
         * If disk.write throws, the etag and the published map stay as they were, since both are
         * set after it.
         */
        disk.write(SavedFile.serializer(), SavedFile(people, etag), SAVED)
        this.etag = etag
        _levels.value = people.associateBy { it.id }
    }

    private companion object {
        const val SAVED = "groups/people-levels.json"
    }
}
