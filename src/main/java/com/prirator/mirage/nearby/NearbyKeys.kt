/*
 * Keeps the nearby keys for one selected account and festival: they are loaded from disk on select
 * and fetched from the api on refresh. held mirrors the disk copy for the current selection.
 * refresh sends the held ETag so an unchanged set is not fetched again, and only a fresh answer is
 * written and published. etagSeen lets other responses trigger a refresh when their ETag differs.
 * deleteEnded prunes the files of finished festivals across all accounts, and reset wipes
 * everything, including the server clock.
 */
package com.prirator.mirage.nearby

import com.prirator.mirage.core.nearby.NearbyResponse
import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.data.Disk
import com.prirator.mirage.data.Fetched
import com.prirator.mirage.data.normalizeEtag
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Held nearby keys for the selected account and festival, cached on disk together with the ETag they
 * were fetched under. There is at most one held set, and it is deleted once its festival has ended.
 */
class NearbyKeys(
    private val api: ApiClient,
    private val disk: Disk,
    val clock: ServerClock,
) {
    /** Relative path of a held set under [Disk.root]: one directory per account, one file per festival. */
    private fun path(accountId: String, festivalId: String) = "$accountId/$festivalId.json"

    /** What the screen reads: the held set for the current selection, or null. */
    private val _held = MutableStateFlow<HeldKeys?>(null)
    val held: StateFlow<HeldKeys?> = _held

    /** The selected (account, festival) pair, kept separately from what is held. */
    @Volatile private var selected: Pair<String, String>? = null

    /** Counts calls to [reset], so a refresh that began before one can tell it is stale. */
    @Volatile private var resets = 0

    /** Selecting is not refreshing: it only loads what is already on disk for the new selection. An
     * unchanged selection is a no-op entirely. */
    fun select(accountId: String?, festivalId: String?) {
        // A missing account or festival collapses to no selection, so held becomes null.
        val next = if (accountId != null && festivalId != null) accountId to festivalId else null
        if (next == selected) return
        selected = next
        // Only disk is read here; no network call is made, so a newly selected festival shows
        // whatever was cached until refresh runs.
        _held.value = next?.let { (a, f) -> disk.readOrNull(HeldKeys.serializer(), path(a, f)) }
    }

    /** Fetches the selected festival's keys, conditional on the held ETag when it belongs to the same
     * account and festival. A fresh answer updates the server clock and is written to disk. */
    suspend fun refresh() {
        val (accountId, festivalId) = selected ?: return
        // The ETag is reused only when the held set matches the selection. For example, with
        // festival A held and B selected, null is sent and a full fetch follows.
        val etagBefore = _held.value?.takeIf { it.accountId == accountId && it.festivalId == festivalId }?.etag
        val resetsBefore = resets
        val fetched = api.nearby(festivalId, etagBefore)
        // A reset during the fetch wipes everything, so nothing from this answer is kept.
        if (resets != resetsBefore) return
        // Any other result leaves both disk and held untouched.
        if (fetched !is Fetched.Fresh<NearbyResponse>) return
        // The clock takes the server's time even if the selection changes before publishing.
        clock.update(fetched.value.now)
        val arrived = HeldKeys(accountId, festivalId, fetched.etag, fetched.value)
        disk.write(HeldKeys.serializer(), arrived, path(accountId, festivalId))
        // If the selection changed mid-fetch, the disk write still stands but nothing is published.
        if (selected == accountId to festivalId) _held.value = arrived
    }

    /** Call wherever a response carries the festival's nearby ETag. Only an exact match of the normalized
     * ETags short-circuits; anything else refreshes. */
    suspend fun etagSeen(festivalId: String, nearbyEtag: String?) {
        // Only ETags for the selected festival matter, and a null ETag never triggers a fetch.
        if (nearbyEtag == null || selected?.second != festivalId) return
        // With nothing held, the comparison yields null rather than true, so a refresh follows.
        if (_held.value?.etag?.let { normalizeEtag(it) == normalizeEtag(nearbyEtag) } == true) return
        refresh()
    }

    /** Deletes the held sets of every festival whose end is at or before [now], for all accounts. */
    fun deleteEnded(ends: Map<String, Instant>, now: Instant) {
        // An end equal to now counts as ended. The map keys are festival ids and are matched
        // against file names with .json stripped.
        val dead = ends.filterValues { it <= now }.keys
        // One walk over the account directories finds every ended festival's file.
        disk.root.listFiles()
            ?.filter { it.isDirectory }
            ?.forEach { accountDir -> accountDir.listFiles()?.filter { it.name.removeSuffix(".json") in dead }?.forEach { it.delete() } }
        // Drop the held set too if its festival is one of the ended ones.
        if (_held.value?.festivalId in dead) _held.value = null
    }

    /** Clears the selection, the held keys on disk and in memory, and the server clock. */
    fun reset() {
        // Clearing the selection first means an in-flight refresh that finishes later fails its
        // selection check and does not publish.
        resets++
        selected = null
        _held.value = null
        disk.root.deleteRecursively()
        clock.reset()
    }
}
