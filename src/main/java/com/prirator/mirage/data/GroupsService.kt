/*
 * Keeps the user's group roster, the friend list derived from it and the invite deep-link state in
 * StateFlows, and stores the roster and the pending invite on disk so they survive a restart.
 * Roster fetches send the held ETag. A fresh response is written to disk, its ETag is kept, and
 * setGroups sorts the roster and rebuilds the friend list. Create, join, rename and setLevel merge
 * the returned group through adopt and then refresh, while leave refreshes directly. The pending
 * invite is joined under a mutex, and its state is cleared only while it is still the code that
 * was applied.
 *
 * Builds the friend list that merges group co-members with direct friendships, in first-seen
 * order.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.InvitePreview
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.core.model.Me
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/**
 * Owns group state: the roster (with its ETag), the folded friend list and the pending invite.
 */
class GroupsService(
    private val api: ApiClient,
    private val disk: Disk,
    private val me: StateFlow<Me?>,
    private val direct: StateFlow<Friendships>,
    scope: CoroutineScope,
) {
    /** Invoked after a change that can affect levels. */
    var onLevelsChanged: (() -> Unit)? = null

    /** Invoked after creating, joining or leaving a group. */
    var onMembershipChanged: (() -> Unit)? = null

    /**
     * Cleared only after createGroup returns, so a call that throws leaves the pair in place for a
     * retry with the same name.
     */
    private var unansweredCreate: Pair<String, String>? = null // (name, id) — reused when the same create is retried

    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    private val _friends = MutableStateFlow<List<Friend>>(emptyList())
    private val _pendingInviteCode = MutableStateFlow<String?>(null)

    val groups: StateFlow<List<Group>> = _groups
    val friends: StateFlow<List<Friend>> = _friends
    val pendingInviteCode: StateFlow<String?> = _pendingInviteCode

    private val _pendingInviteFailure = MutableStateFlow<String?>(null)
    val pendingInviteFailure: StateFlow<String?> = _pendingInviteFailure

    private val _joinedInvite = MutableStateFlow<Group?>(null)

    /** The group most recently joined through the pending invite. */
    val joinedInvite: StateFlow<Group?> = _joinedInvite

    /**
     * Null until a roster is read from disk or fetched, and null again after reset.
     */
    private var etag: String? = null

    /** Counts calls to [reset], so a refresh that began before one can tell it is stale. */
    @Volatile private var resets = 0

    init {
        // Restoring the cached roster and its ETag here lets the first refresh send a conditional
        // request before any network data exists.
        val file = disk.readOrNull(RosterFile.serializer(), ROSTER)
        if (file != null) {
            etag = file.etag
            setGroups(file.groups)
        }
        _pendingInviteCode.value = disk.readOrNull(String.serializer(), PENDING)
        // Re-derive the friend list whenever the signed-in user's id changes.
        scope.launch {
            // Mapping to the id with distinctUntilChanged means changes to other Me fields do not
            // trigger a rebuild.
            me.map { it?.id }
                .distinctUntilChanged()
                .collect { setGroups(_groups.value) }
        }
        // Re-derive the friend list whenever the direct friendships change.
        scope.launch {
            direct.collect { setGroups(_groups.value) }
        }
    }

    /**
     * Serializes joinPendingInvite. A second caller waits and then finds the code already cleared
     * after a success or a dead invite.
     */
    private val pendingJoin = Mutex()

    fun dismissPendingInviteFailure() {
        _pendingInviteFailure.value = null
    }

    /** Re-fetch the group roster. */
    suspend fun refresh() {
        val resetsBefore = resets
        val fetch = api.groups(etag)
        // A reset during the fetch wipes the roster, so nothing from this answer is kept.
        if (resets != resetsBefore) return
        // Any other Fetched result leaves the roster, the disk file and the ETag untouched.
        if (fetch is Fetched.Fresh) {
            val resp = fetch.value
            // The disk copy and the ETag are updated together, so the cached roster always matches
            // the ETag it was saved with.
            disk.write(RosterFile.serializer(), RosterFile(resp.groups, fetch.etag), ROSTER)
            etag = fetch.etag
            setGroups(resp.groups)
        }
    }

    /** Returns false when `etag` matches the held roster ETag; otherwise refreshes and returns true. */
    suspend fun groupsEtagSeen(etag: String): Boolean {
        val presented = normalizeEtag(etag)
        val held = this.etag?.let { normalizeEtag(it) }
        // Equal normalized values mean the roster is current, so no request is made.
        if (presented == held) return false
        refresh()
        return true
    }

    suspend fun create(name: String): Group {
        // If create("Team") throws after choosing id X, a later create("Team") sends X again. A
        // create("Other") picks a new UUID and replaces the saved pair.
        val id = (unansweredCreate?.takeIf { it.first == name }?.second) ?: UUID.randomUUID().toString()
        unansweredCreate = name to id
        val g = api.createGroup(name, id)
        unansweredCreate = null
        return adopt(g).also {
            onMembershipChanged?.invoke()
            onLevelsChanged?.invoke()
        }
    }

    suspend fun preview(code: String): InvitePreview = api.invitePreview(code)

    suspend fun join(code: String): Group {
        val g = api.joinGroup(code)
        return adopt(g).also {
            onMembershipChanged?.invoke()
            onLevelsChanged?.invoke()
        }
    }

    suspend fun rename(id: String, name: String) {
        adopt(api.renameGroup(id, name))
    }

    suspend fun setLevel(id: String, level: Level) {
        adopt(api.setLevel(id, level))
        onLevelsChanged?.invoke()
    }

    suspend fun leave(id: String) {
        api.leaveGroup(id)
        refresh()
        onMembershipChanged?.invoke()
        onLevelsChanged?.invoke()
    }

    /**
     * Merge a group a mutation returned into the roster, then reconcile with a refresh.
     * A failed refresh is swallowed and the merged state kept; cancellation still propagates.
     */
    private suspend fun adopt(g: Group): Group {
        // Any older copy with the same id is removed before the new one is appended, so the roster
        // never holds duplicates. The order comes from the sort in setGroups.
        setGroups(_groups.value.filterNot { it.id == g.id } + g)
        try {
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        return g
    }

    internal fun showForDebug(groups: List<Group>) {
        setGroups(groups)
    }

    /** The one roster→friends derivation, run on every roster change and on every [me]/[direct] change. */
    private fun setGroups(list: List<Group>) {
        // Sorts by name using NaturalOrder, so every emitted roster has a stable order no matter
        // how it was merged.
        val sorted = list.sortedWith(compareBy(NaturalOrder) { it.name })
        _groups.value = sorted
        // Reads direct and me at call time, which is why the collectors in init call this again
        // when either one changes.
        _friends.value = rosterUnion(sorted, direct.value, me.value?.id)
    }

    fun openInvite(code: String) {
        // Persist the deep-link value first so it is picked up again on the next start.
        disk.write(String.serializer(), code, PENDING)
        _pendingInviteCode.value = code
        _pendingInviteFailure.value = null
    }

    suspend fun joinPendingInvite() {
        pendingJoin.withLock {
            // Returns without a request when no invite is pending.
            val code = _pendingInviteCode.value ?: return
            try {
                // join already fires both callbacks and refreshes through adopt.
                _joinedInvite.value = join(code)
                // A newer invite can arrive while this POST is airborne. Preserve its
                // pending value/failure; only clear state owned by the invite just applied.
                if (_pendingInviteCode.value == code) _pendingInviteFailure.value = null
                clearPending(code)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (_pendingInviteCode.value == code) {
                    // Only an ApiError with code "not_found" counts as a dead invite. Any other
                    // error's message becomes the failure text.
                    val missing = e is ApiError && e.code == "not_found"
                    val detail =
                        if (missing) "That invite is no longer valid."
                        else e.message ?: e.toString()
                    _pendingInviteFailure.value = detail
                    // A dead invite can never succeed, so it is dropped; any other failure
                    // keeps the pending invite for a later attempt.
                    if (missing) clearPending(code)
                }
                // Rethrown in every case, so the caller also sees the failure.
                throw e
            }
        }
    }

    private fun clearPending(code: String) {
        // Skips the clear if a newer code replaced this one during the join.
        if (_pendingInviteCode.value != code) return
        disk.remove(PENDING)
        _pendingInviteCode.value = null
    }

    /** Forget the cached roster and the in-memory group state. */
    suspend fun reset() {
        // Leaves the pending invite code and its disk file in place.
        resets++
        disk.remove(ROSTER)
        etag = null
        _groups.value = emptyList()
        _friends.value = emptyList()
        _pendingInviteFailure.value = null
        _joinedInvite.value = null
    }

    /** The roster as cached on disk, with its ETag. */
    @Serializable
    private data class RosterFile(
        val groups: List<Group>,
        val etag: String?,
    )

    companion object {
        /**
         * Paths relative to Disk. The roster file holds a RosterFile, and the pending file holds
         * the raw invite code as a serialized String.
         */
        private const val ROSTER = "groups/roster.json"
        private const val PENDING = "groups/pending-invite.json"
    }
}

// Merges group members (other than [myId]) and direct friends into one roster keyed by user id.
fun rosterUnion(groups: List<Group>, direct: Friendships, myId: String?): List<Friend> {
    // A LinkedHashMap keeps insertion order, so group members come first in group order and
    // direct-only friends follow.
    val byId = LinkedHashMap<String, Friend>()
    for (g in groups) for (m in g.members) {
        if (m.id == myId) continue
        byId[m.id] = byId[m.id]?.copy(groupIds = byId[m.id]!!.groupIds + g.id)
            ?: Friend(m.id, m.name, m.photoUrl, groupIds = listOf(g.id))
    }
    // A direct friend already found through a group keeps that group's name, photo and ids and is
    // only flagged direct.
    for (f in direct.friends) {
        byId[f.user.id] = byId[f.user.id]?.copy(isDirect = true)
            ?: Friend(f.user.id, f.user.name, f.user.photoUrl, groupIds = emptyList(), isDirect = true)
    }
    return byId.values.toList()
}
