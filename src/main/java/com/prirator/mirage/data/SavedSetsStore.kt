/*
 * Keeps each festival's saved sets, pending offline changes and removed-title ledger in one
 * serializable record, loaded once from disk and rewritten in full on every mutation. Every public
 * mutator takes the instance lock, swaps in a new immutable `stored` value through `update` or
 * directly, then calls `commit`, which writes the file and calls `publish`. `publish` recomputes
 * all exposed `StateFlow`s from `stored`, so readers only ever see values derived after a
 * completed mutation. Callers sending changes are expected to read `queue`, send a prefix, then
 * report it back through `answered`.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.SavedSetChange
import com.prirator.mirage.core.model.SavedSets
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/**
 * Saved set lists with a pending-queue model for offline-first toggles.
 *
 * State per festival, three layers:
 *  - `server`: the last confirmed [SavedSets] snapshot (set ids and `shareToken`).
 *  - `queue`: the local changes not yet confirmed by the server, in order. Each entry carries the
 *    desired final state.
 *  - the **applied** membership shown in the UI = `server.setIds` + every queued change replayed
 *    in order.
 *
 * [answered] drops the sent entries from the front of the queue and adopts the server snapshot,
 * but only when `sent` is still a prefix of the stored queue; otherwise the response is ignored.
 *
 * Removed-titles ledger: [addRemoved] files dropped set ids (id → title) into `removedUntold`,
 * skipping ids already known; [markRemovedTold] moves every untold id into `removedTold`.
 */
class SavedSetsStore(private val disk: Disk) {
    /**
     * Every field has a default, so a festival first touched by `update` starts empty, and fields
     * absent from the file decode to these defaults.
     */
    @Serializable
    data class Festival(
        val server: SavedSets? = null,
        val etag: String? = null,
        val queue: List<SavedSetChange> = emptyList(),
        /** setId → title of removed sets not yet shown. */
        val removedUntold: Map<String, String> = emptyMap(),
        /** setIds already shown. */
        val removedTold: List<String> = emptyList(),
    )

    @Serializable
    data class Stored(
        val festivals: Map<String, Festival> = emptyMap(),
        /** Set by the first add (toggle or [saveAll]); persisted. */
        val firstSaveDone: Boolean = false,
    )

    /**
     * Read only here; a `null` result from the disk falls back to an empty store.
     */
    private var stored: Stored = disk.readOrNull(Stored.serializer(), FILE) ?: Stored()

    /**
     * festivalId → applied membership from `applied`; unlike the other maps, festivals whose
     * membership is empty are kept.
     */
    private val _saved = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val saved = _saved.asStateFlow()

    /** festivalId → change queue not yet confirmed by the server (non-empty queues only). */
    private val _queue = MutableStateFlow<Map<String, List<SavedSetChange>>>(emptyMap())
    val queue = _queue.asStateFlow()

    /** festivalId → shareToken, for every festival whose server snapshot has a non-empty token. */
    private val _shareTokens = MutableStateFlow<Map<String, String>>(emptyMap())
    val shareTokens = _shareTokens.asStateFlow()

    /** festivalId → (setId → title): the removed-titles not yet shown (non-empty ledgers only). */
    private val _removedUntold = MutableStateFlow<Map<String, Map<String, String>>>(emptyMap())
    val removedUntold = _removedUntold.asStateFlow()

    /** Mirrors [Stored.firstSaveDone]. */
    private val _firstSaveDone = MutableStateFlow(false)
    val firstSaveDone = _firstSaveDone.asStateFlow()

    /** Last failure writing the store to disk. */
    private val _writeError = MutableStateFlow<IOException?>(null)
    val writeError = _writeError.asStateFlow()

    /**
     * Without this, the flows would show empty defaults until the first mutation, even when the
     * file held data.
     */
    init {
        publish()
    }

    /**
     * Instant local toggle: append a queue entry carrying the desired final state.
     */
    fun toggle(festivalId: String, setId: String) {
        synchronized(this) {
            // Reads the published applied state, which matches `stored` because `publish` runs
            // after every commit under the same lock. Example: server {a}, queue [a→false] gives
            // applied {}, so toggling a queues a→true.
            val saved = _saved.value[festivalId].orEmpty().contains(setId)
            val becomingSaved = !saved
            update(festivalId) { it.copy(queue = it.queue + SavedSetChange(setId, becomingSaved)) }
            // Only an add sets the first-save latch.
            if (becomingSaved && !stored.firstSaveDone) {
                stored = stored.copy(firstSaveDone = true)
                // `update` has already committed once, so a first add writes the file twice.
                commit()
            }
        }
    }

    /**
     * Bulk-queue true adds (one transaction, one persist) — skipping ids the applied state
     * already holds.
     */
    fun saveAll(festivalId: String, setIds: List<String>) {
        synchronized(this) {
            val applied = _saved.value[festivalId].orEmpty()
            // `distinct` and the filter keep the queue free of redundant adds: applied {a} and
            // setIds [a, b, b] give [b→true].
            val changes = setIds.distinct()
                .filterNot(applied::contains)
                .map { SavedSetChange(it, saved = true) }
            // With nothing new, `firstSaveDone` stays as it was and nothing is written.
            if (changes.isEmpty()) return
            // Built directly instead of through `update` so the queue and the latch reach disk in
            // a single write.
            val festival = stored.festivals[festivalId] ?: Festival()
            stored = stored.copy(
                festivals = stored.festivals + (festivalId to festival.copy(queue = festival.queue + changes)),
                firstSaveDone = true,
            )
            commit()
        }
    }

    /**
     * Called with the entries that were sent (`sent`) and the server's full saved sets.
     * Acknowledges the sent prefix, adopts the server snapshot and clears the etag.
     * Nothing changes unless `sent` is still a prefix of the stored queue.
     */
    fun answered(festivalId: String, sent: List<SavedSetChange>, server: SavedSets) {
        synchronized(this) {
            val festival = stored.festivals[festivalId] ?: return
            // Example: queue [a→true, b→false] and sent [a→true] match, leaving [b→false]. If the
            // queue was reset or no longer starts with `sent`, the response is dropped. An empty
            // `sent` always matches and just adopts the snapshot.
            if (festival.queue.take(sent.size) != sent) return
            update(festivalId) { it.copy(server = server, etag = null, queue = it.queue.drop(sent.size)) }
        }
    }

    /** A full GET refresh: adopt the snapshot and its etag; the queue is kept. */
    fun fetched(festivalId: String, server: SavedSets, etag: String?) {
        synchronized(this) {
            // The queue is untouched, so `applied` keeps replaying pending changes over the new
            // snapshot.
            update(festivalId) { it.copy(server = server, etag = etag) }
        }
    }

    /** The festival's stored etag, or `null` if none. */
    fun etag(festivalId: String): String? = synchronized(this) { stored.festivals[festivalId]?.etag }

    /**
     * Fold removed sets (id → title) into the removed-titles ledger. Ids already told or
     * already untold are skipped.
     */
    fun addRemoved(festivalId: String, titles: Map<String, String>) {
        synchronized(this) {
            val festival = stored.festivals[festivalId] ?: Festival()
            // Example: told [x], untold {y}, titles {x, y, z} gives fresh {z}; an existing untold
            // title is never overwritten.
            val fresh = titles.filterKeys {
                it !in festival.removedTold && it !in festival.removedUntold
            }
            if (fresh.isEmpty()) return
            update(festivalId) { it.copy(removedUntold = it.removedUntold + fresh) }
        }
    }

    /**
     * Mark every untold removed id as told and clear the untold ledger.
     */
    fun markRemovedTold(festivalId: String) {
        synchronized(this) {
            // Returns early so an unknown festival is not created just to mark nothing.
            val festival = stored.festivals[festivalId] ?: return
            if (festival.removedUntold.isEmpty()) return
            update(festivalId) {
                it.copy(
                    removedUntold = emptyMap(),
                    removedTold = it.removedTold + it.removedUntold.keys,
                )
            }
        }
    }

    /** Wipe all saved-set state and delete the file. */
    fun reset() {
        synchronized(this) {
            stored = Stored()
            // The file is deleted rather than rewritten, and `writeError` keeps any earlier
            // failure.
            disk.remove(FILE)
            publish()
        }
    }

    /**
     * Callers must hold the lock; a missing festival is created from defaults, and every call
     * writes the whole store.
     */
    private fun update(festivalId: String, change: (Festival) -> Festival) {
        val festival = stored.festivals[festivalId] ?: Festival()
        stored = stored.copy(festivals = stored.festivals + (festivalId to change(festival)))
        commit()
    }

    /**
     * Only `IOException` is caught; in that case `stored` has already changed and is still
     * published, so the flows can show state the file does not hold.
     */
    private fun commit() {
        try {
            disk.write(Stored.serializer(), stored, FILE)
        } catch (e: IOException) {
            _writeError.value = e
        }
        publish()
    }

    private fun publish() {
        _saved.value = stored.festivals.mapValues { (_, festival) -> applied(festival) }
        // Festivals with an empty queue are omitted, so a present key always means pending work.
        _queue.value = stored.festivals.mapValues { it.value.queue }.filterValues { it.isNotEmpty() }
        // An empty token is treated the same as no token.
        _shareTokens.value = stored.festivals.mapNotNull { (id, festival) ->
            festival.server?.shareToken?.takeIf { it.isNotEmpty() }?.let { id to it }
        }.toMap()
        _removedUntold.value = stored.festivals
            .mapValues { it.value.removedUntold }
            .filterValues { it.isNotEmpty() }
        _firstSaveDone.value = stored.firstSaveDone
    }

    /** `server.setIds` + queued changes replayed in order — the visible saved membership. */
    private fun applied(f: Festival): Set<String> {
        // Later entries win: server [a, b] with queue [b→false, c→true, b→true] yields {a, b, c}.
        val applied = (f.server?.setIds ?: emptyList()).toMutableSet()
        f.queue.forEach { change ->
            if (change.saved) applied.add(change.setId) else applied.remove(change.setId)
        }
        return applied
    }

    private companion object {
        /**
         * The single file name used for reading, writing and deleting the store.
         */
        const val FILE = "saved-sets.json"
    }
}
