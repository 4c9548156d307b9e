/*
 * Keeps the user's gatherings and pending invitations as two state flows, loaded from a JSON file
 * when constructed and rewritten whole after every change. A conditional list refresh replaces
 * both lists. Per-gathering calls go to the server first, then merge the result locally through
 * adopt, change or drop. Creates and joins take an increasing stamp under the madeAt lock, and
 * refresh compares those stamps with one it reads before its request, so gatherings made while a
 * refresh is in flight outlive it.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.CreateGatheringBody
import com.prirator.mirage.core.model.EndedBy
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringInvitation
import com.prirator.mirage.core.model.GatheringInvite
import com.prirator.mirage.core.model.GatheringMembership
import com.prirator.mirage.core.model.GatheringSwitch
import com.prirator.mirage.core.model.LineupMode

import java.time.Instant

import kotlin.comparisons.compareBy

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Gatherings + invitations, refreshed as one response and kept on disk.
 *
 * One conflict rule (see [refresh]): a gathering created or joined locally
 * since the refresh STARTED, and missing from its response, is kept locally
 * instead of being dropped.
 */
class GatheringStore(
    private val api: ApiClient,
    private val disk: Disk,
    private val clock: () -> Instant = { Instant.now() },
) {
    // Only this class writes these flows; readers see them through the read-only views below.
    private val _gatherings = MutableStateFlow<List<Gathering>>(emptyList())
    private val _invitations = MutableStateFlow<List<GatheringInvitation>>(emptyList())
    val gatherings: StateFlow<List<Gathering>> = _gatherings
    val invitations: StateFlow<List<GatheringInvitation>> = _invitations

    /** Creation stamps: a refresh's list cannot contain gatherings made after it read the stamp. */
    private var stamp = 0L
    // Maps a gathering id to the stamp given by made. Entries are cleared only by reset, and every
    // access happens while holding this map's lock.
    private val madeAt = mutableMapOf<String, Long>()
    // Taken from the last fresh list response or the stored file, and sent with the next list
    // request; null until then and again after reset.
    private var etag: String? = null

    init {
        // With no stored file, both lists stay empty and the etag stays null.
        disk.readOrNull(ListFile.serializer(), LIST)?.let { file ->
            etag = file.etag
            _gatherings.value = file.gatherings
            _invitations.value = file.invitations
        }
    }

    /**
     * Conditional on the last etag: a fresh response replaces gatherings and
     * invitations; otherwise nothing changes.
     */
    suspend fun refresh() {
        // Read under the same lock as `made`: a gathering created before this
        // point is in the response, one created after it may not be.
        val mark = synchronized(madeAt) { stamp }
        // If this throws, nothing has changed and the exception reaches the caller.
        val result = api.gatherings(etag)
        // Any result other than Fresh leaves the lists, the etag and the file untouched.
        if (result is Fetched.Fresh) {
            val body = result.value
            val inList = body.gatherings.map { it.id }.toSet()
            // A locally created/joined gathering the list doesn't contain yet survives.
            val kept = synchronized(madeAt) {
                // Example: mark is 3 and the local list holds A stamped 4, B stamped 2, and C
                // never stamped (0). The response lacks all three, so only A is kept, because only
                // A was made after the mark.
                val keep = _gatherings.value.filter { (madeAt[it.id] ?: 0L) > mark && it.id !in inList }
                // Kept gatherings are not in the response, so concatenating them creates no duplicate
                // ids.
                _gatherings.value = sorted(body.gatherings + keep)
                keep
            }
            val keptIds = kept.map { it.id }.toSet()
            // The etag advances only alongside a fresh body, so it always matches the lists being
            // saved.
            etag = result.etag
            // Invitations to gatherings kept locally are already taken up.
            _invitations.value = body.invitations.filter { it.gatheringId !in keptIds }
            save()
        }
    }

    /**
     * Refreshes one gathering without reloading the whole list. A 404 means
     * it's gone, and it's dropped locally. Other errors propagate.
     */
    suspend fun refresh(id: String) {
        try {
            val result = api.gathering(id, null)
            // Any non-Fresh result leaves the local copy as it is.
            if (result is Fetched.Fresh) adopt(result.value)
        } catch (error: ApiError) {
            // Only a 404 is treated as deletion; any other status is rethrown with local state
            // unchanged.
            if (error.status != 404) throw error
            // Also removes any invitation to this gathering.
            drop(id)
        }
    }

    suspend fun create(body: CreateGatheringBody): Gathering =
        made(api.createGathering(body))

    suspend fun join(code: String): Gathering {
        // made stamps and adopts the gathering, which also saves, before the matching invitation
        // is removed and saved again.
        val gathering = made(api.joinGathering(code))
        // An invitation no longer applies once joined.
        _invitations.update { list -> list.filterNot { it.gatheringId == gathering.id } }
        save()
        return gathering
    }

    /**
     * Ends this user's membership locally and clears the invite code, link
     * and guest list of the left gathering.
     */
    suspend fun leave(id: String) {
        // The server call comes first, so a failure leaves local state unchanged.
        api.leaveGathering(id)
        val now = clock()
        // Does nothing to the list if this id isn't held locally, but the file is still rewritten.
        change(id) {
            // A null membership stays null; only an existing one gets the end time and reason.
            it.copy(
                code = "",
                linkUrl = "",
                me = it.me?.copy(endedAt = now, endedBy = EndedBy.left),
                guests = emptyList(),
            )
        }
    }

    suspend fun removeGuest(id: String, userId: String) {
        api.removeGuest(id, userId)
        change(id) { it.copy(guests = it.guests.filterNot { guest -> guest.id == userId }) }
    }

    suspend fun setSwitch(id: String, gatheringSwitch: GatheringSwitch) {
        // The server's membership replaces the local one whole.
        val membership: GatheringMembership = api.setSwitch(id, gatheringSwitch)
        change(id) { it.copy(me = membership) }
    }

    suspend fun invite(id: String, invite: GatheringInvite) {
        // Local state is unchanged; the invite reaches the list only through a later refresh.
        api.inviteToGathering(id, invite)
    }

    suspend fun edit(id: String, edit: GatheringEdit): Gathering =
        adopt(api.editGathering(id, edit))

    suspend fun resetLink(id: String): Gathering =
        adopt(api.resetGatheringLink(id))

    suspend fun end(id: String): Gathering =
        adopt(api.endGathering(id))

    suspend fun delete(id: String) {
        api.deleteGathering(id)
        drop(id)
    }

    suspend fun saveLineup(id: String, lineup: JsonObject, mode: LineupMode): Gathering =
        adopt(api.saveLineup(id, lineup, mode))

    suspend fun undoLineup(id: String): Gathering =
        adopt(api.undoLineup(id))

    /** Place or relocate a stage; the server returns the updated gathering. */
    suspend fun placeStage(
        id: String, stageId: String, lat: Double, lon: Double, radiusM: Double,
    ): Gathering = adopt(api.placeStage(id, stageId, lat, lon, radiusM))

    suspend fun approve(id: String, jobId: String): Gathering =
        adopt(api.approveJob(id, jobId))

    /**
     * Gatherings location may be tracked for right now: open, started,
     * not over, and — for an always-on gathering — with the user's switch
     * currently on.
     */
    fun trackable(now: Instant): List<Gathering> =
        _gatherings.value.filter { gathering ->
            if (!gathering.isOpen || !gathering.hasStarted(now) || gathering.isOver(now)) return@filter false
            if (gathering.alwaysOn) {
                val me = gathering.me ?: return@filter false
                // A gathering with no switch state, or no state at this instant, is not trackable.
                val switch = me.switchState?.at(now) ?: return@filter false
                switch.on
            } else {
                true
            }
        }

    /** Clears the stored file and all in-memory state. */
    fun reset() {
        // The file is removed first, so the cleared state is not written back afterwards.
        disk.remove(LIST)
        etag = null
        synchronized(madeAt) { madeAt.clear() }
        _gatherings.value = emptyList()
        _invitations.value = emptyList()
    }

    /**
     * How a freshly created or joined gathering enters the store: stamped,
     * so a refresh already in flight keeps it, then adopted.
     */
    private fun made(gathering: Gathering): Gathering = synchronized(madeAt) {
        // Incrementing inside the lock gives each gathering a stamp larger than any mark read
        // before it, which is what refresh's comparison relies on.
        madeAt[gathering.id] = ++stamp
        adopt(gathering)
    }

    private fun adopt(gathering: Gathering): Gathering {
        // Replaces any gathering with the same id, then re-sorts in case its start time changed.
        _gatherings.update { list -> sorted(list.filterNot { it.id == gathering.id } + gathering) }
        save()
        return gathering
    }

    private fun change(id: String, transform: (Gathering) -> Gathering) {
        // Maps in place without re-sorting, so transforms must not change startsAt.
        _gatherings.update { list ->
            list.map { if (it.id == id) transform(it) else it }
        }
        save()
    }

    private fun drop(id: String) {
        _gatherings.update { list -> list.filterNot { it.id == id } }
        _invitations.update { list -> list.filterNot { it.gatheringId == id } }
        save()
    }

    private fun save() {
        // Writes both lists together with the current etag, keeping all three in step on disk.
        disk.write(ListFile.serializer(), ListFile(_gatherings.value, _invitations.value, etag), LIST)
    }

    /** Soonest first, ties by id — stable across refreshes. */
    private fun sorted(list: List<Gathering>): List<Gathering> =
        list.sortedWith(compareBy({ it.startsAt }, { it.id }))

    // On-disk layout read by init and written by save.
    @Serializable
    private data class ListFile(
        val gatherings: List<Gathering>,
        val invitations: List<GatheringInvitation>,
        val etag: String?,
    )

    companion object {
        private const val LIST = "gatherings/list.json"
    }
}
