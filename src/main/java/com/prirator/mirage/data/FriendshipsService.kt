/*
 * Blocks the user, then refreshes groups; a throwing block skips the refresh.
 *
 * Keeps a friends graph in a StateFlow and persists it to disk with its ETag, reading both back in
 * the constructor so a cold start shows the last known graph at once. Reads go through refresh,
 * which makes a conditional request and adopts only a Fresh body; mutations go through write,
 * which adopts the body the endpoint returns. A shared writesFinished counter orders the two, so a
 * refresh that started before a write finished never overwrites that write's result. A separate
 * pending join code is parked on disk and in a flow until the UI clears that exact code.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.Blocked
import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.core.model.Member
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** Blocks [userId], then refreshes [groups]. */
suspend fun blockAndRefresh(userId: String, friendships: FriendshipsService, groups: GroupsService) {
    friendships.block(userId)
    groups.refresh()
}

/**
 * Maintains the user's friendships and the pending friend code hand-off.
 *
 * It owns the in-memory friendships snapshot + its persisted copy, converges changes seen
 * via [etagSeen] or after our own writes, and calls [onLevelsChanged] after each write or
 * block.
 */
class FriendshipsService(
    private val api: ApiClient,
    private val disk: Disk,
) {
    /** Invoked after each write and each block. */
    var onLevelsChanged: (() -> Unit)? = null

    /** In-memory snapshot — the latest known friends graph. UI binds here. */
    private val _friendships = MutableStateFlow(Friendships.EMPTY)
    val friendships: StateFlow<Friendships> = _friendships

    /** Join code parked for the UI to confirm before a request is sent. */
    private val _pendingFriendCode = MutableStateFlow<String?>(null)
    val pendingFriendCode: StateFlow<String?> = _pendingFriendCode

    /** ETag of the last friendships body we saw. Persisted with the snapshot. */
    private var etag: String? = null

    /** Bumped after each write and each block. [refresh] snapshots it before its request
     *  and discards the response if it moved, so an older answer can't overwrite the
     *  end-state a write returned. */
    private var writesFinished = 0

    /**
     * Runs before any caller can subscribe, so the first value collected is already the disk copy
     * when one exists.
     */
    init {
        // Hydrate synchronously so the right friends render on cold launch.
        disk.readOrNull(SavedFile.serializer(), SAVED)?.let { file ->
            etag = file.etag
            _friendships.value = file.friendships
        }
        _pendingFriendCode.value = disk.readOrNull(String.serializer(), PENDING)
    }

    // ---- Friendships ----

    /** Refresh from the server (conditional ETag), persisting + exposing the result. A response
     *  that isn't fresh is a no-op. If a write finished while the request was in flight, the
     *  answer is discarded. */
    suspend fun refresh() {
        // Example: the counter reads 3 here, a write finishes during the request and makes it 4,
        // so the check below drops this response.
        val baselineWrites = writesFinished
        val fresh = api.friendships(etag) as? Fetched.Fresh ?: return // not fresh ⇒ keep cached
        if (baselineWrites != writesFinished) return                  // a write landed meanwhile
        // The flow, disk copy and etag are only updated together through adopt.
        adopt(fresh.value, fresh.etag)
    }

    /**
     * Called with an ETag seen on a response. When the tag differs from ours, refresh.
     * Returns whether a refresh ran.
     */
    suspend fun etagSeen(tag: String): Boolean {
        val t = normalizeEtag(tag)
        // When no etag is held yet, the right side is null, so any seen tag triggers a refresh.
        if (t == etag?.let { normalizeEtag(it) }) return false
        refresh()
        return true
    }

    /** Resolve a friend code to a member preview without adding anyone. */
    suspend fun lookup(code: String): Member = api.friendCode(code)

    /** Add a friend by their join code. */
    suspend fun addByCode(code: String) {
        write { api.addFriendByCode(code) }
    }

    /** Send a friend request to [userId]. */
    suspend fun request(userId: String) {
        write { api.friendRequest(userId) }
    }

    /** End a friend request without removing the member. */
    suspend fun endRequest(userId: String) {
        write { api.endFriendRequest(userId) }
    }

    /** Set the level at which you see a member. */
    suspend fun setLevel(userId: String, level: Level) {
        write { api.setFriendLevel(userId, level) }
    }

    /** Remove a member. */
    suspend fun remove(userId: String) {
        write { api.removeFriend(userId) }
    }

    /** Block a user. Returns the block row. */
    suspend fun block(userId: String): Blocked {
        val blocked = api.block(userId)
        // Bumped before the refresh below, so that refresh takes the new count as its baseline and
        // keeps its own answer. Only an older refresh still in flight is discarded.
        writesFinished++
        refresh() // re-converge to drop them from the snapshot
        // Fires after the refresh returns, so listeners see the snapshot without the blocked user
        // whenever that refresh adopted a body.
        onLevelsChanged?.invoke()
        return blocked
    }

    /**
     * Apply a mutation response. The write endpoints return the updated friendships, which is
     * adopted directly; counting the write makes any refresh still in flight discard its answer.
     */
    private suspend fun write(call: suspend () -> Fetched.Fresh<Friendships>) {
        // If the call throws, the counter, the snapshot and the callback are all left untouched.
        val fresh = call()
        writesFinished++
        adopt(fresh.value, fresh.etag)
        onLevelsChanged?.invoke()
    }

    private fun adopt(value: Friendships, tag: String?) {
        // The disk copy is written with the same tag as memory, so after relaunch the hydrated
        // etag still describes the hydrated graph.
        disk.write(SavedFile.serializer(), SavedFile(value, tag), SAVED)
        etag = tag
        _friendships.value = value
    }

    // ---- Pending friend code (deep-link hand-off) ----

    /** Park a join code for the UI to confirm. */
    fun keepPendingFriendCode(code: String) {
        // Persisted first so the code survives a restart before the UI confirms it.
        disk.write(String.serializer(), code, PENDING)
        _pendingFriendCode.value = code
    }

    /** Drop the pending code once consumed. Only clears the exact code processed. */
    fun clearPendingFriendCode(code: String) {
        // Example: "B" is pending and "A" is cleared late, so "B" stays parked for the UI.
        if (_pendingFriendCode.value != code) return
        disk.remove(PENDING)
        _pendingFriendCode.value = null
    }

    // ---- Reset (full session wipe) ----

    fun reset() {
        // writesFinished is bumped, so a refresh started before the wipe discards its answer
        // instead of re-adopting the old graph.
        writesFinished++
        disk.remove(SAVED)
        // `_pendingFriendCode` is intentionally left in place.
        etag = null
        _friendships.value = Friendships.EMPTY
    }

    /**
     * Changes only the flow; disk and etag keep the previous snapshot, and the next adopt replaces
     * this value.
     */
    internal fun showForDebug(value: Friendships) {
        _friendships.value = value
    }

    /** The persisted shape: the snapshot plus its etag, so the cached copy revalidates cheaply. */
    @Serializable
    private data class SavedFile(
        val friendships: Friendships,
        val etag: String?,
    )

    private companion object {
        const val SAVED = "groups/friendships.json"
        const val PENDING = "groups/pending-friend.json"
    }
}
