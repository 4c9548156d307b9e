/*
 * Polls the friends endpoint for whichever festival is live and publishes the returned positions
 * as a map keyed by friend id, together with roster tags and a `here` flag. Each shown poll is
 * anchored by pairing the server's `now` with a monotonic clock reading, so `ageSeconds` keeps
 * counting between polls. The last fresh reply is saved on disk per festival and restored at
 * startup and whenever the live festival changes. A generation counter bumped by `reset` makes
 * in-flight replies drop themselves. Callbacks report looking state, guest or roster tag changes
 * and gone events, and a revision mismatch launches a pack refresh.
 */
package com.prirator.mirage.data

import android.os.SystemClock
import android.util.Log
import com.prirator.mirage.core.logic.friendsPollRefreshesEvents
import com.prirator.mirage.core.model.CompanionTime
import com.prirator.mirage.core.model.FriendDetail
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.FriendSetsResponse
import com.prirator.mirage.core.model.FriendsResponse
import com.prirator.mirage.core.model.InstantSerializer
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/** The last fresh poll of one festival, with the wall time it arrived. */
@Serializable
internal data class SavedPoll(
    val festivalId: String,
    val response: FriendsResponse,
    @Serializable(with = InstantSerializer::class) val receivedAt: Instant,
)

/**
 * Polls the friends endpoint for the live festival and holds the positions it returned, anchored
 * to the server clock so their ages keep counting between polls.
 */
class FriendsService(
    private val api: ApiClient,
    private val packs: PackStore,
    private val groups: GroupsService,
    private val friendships: FriendshipsService,
    private val disk: Disk,
    private val scope: CoroutineScope,
    private val wallNow: () -> Instant = { Instant.now() },
    // monotonic clock, SystemClock.elapsedRealtime on device
    private val elapsedMs: () -> Long = { SystemClock.elapsedRealtimeNanos() / 1_000_000 },
) {
    // `friends/last-poll-2.json` was unscoped; it is moved to the per-festival path on startup.
    companion object {
        const val LEGACY_PATH = "friends/last-poll-2.json"
        /**
         * One file per festival id, so switching festivals never overwrites another festival's
         * saved poll.
         */
        fun savedPath(festivalId: String) = "friends/last-poll-2-$festivalId.json"

        private const val TAG = "FriendsService"
        /**
         * The delay starts after a poll finishes, so the real period is the poll's duration plus
         * 15 s.
         */
        const val INTERVAL_MS: Long = 15 * 1000L

        /**
         * `at` only moves forward: a row already shown with a later `at` wins over the incoming one.
         */
        fun laterRows(
            shown: Map<String, FriendPosition>,
            rows: List<FriendPosition>,
        ): Map<String, FriendPosition> = rows.associate { row -> row.id to (shown[row.id]?.takeIf { it.at > row.at } ?: row) }
    }

    // `serverNow` and `elapsedMs` are captured together in `show`, so any later monotonic reading
    // can be turned into a server time.
    private class Anchor(val serverNow: Instant, val elapsedMs: Long)

    private val _positions = MutableStateFlow<Map<String, FriendPosition>>(emptyMap())
    val positions: StateFlow<Map<String, FriendPosition>> = _positions
    private val _lastError = MutableStateFlow<Throwable?>(null)
    val lastError: StateFlow<Throwable?> = _lastError
    // Counts polls with no live festival and accepted replies, including not-modified ones;
    // dropped or failed replies are not counted.
    private val _pollCount = MutableStateFlow(0)
    val pollCount: StateFlow<Int> = _pollCount
    // Bumped every time `show` anchors, whether the record came from a poll or from disk.
    private val _anchorCount = MutableStateFlow(0)
    val anchorCount: StateFlow<Int> = _anchorCount

    private var pollJob: Job? = null

    @Volatile
    private var anchor: Anchor? = null

    @Volatile
    private var saved: SavedPoll? = null

    // Conditional tag sent with the live festival's poll; it is cleared when the live festival
    // differs from the saved one and on `reset`.
    @Volatile
    private var etag: String? = null

    /** Groups and friendships ETags of the shown poll. */
    private val _rosterTags = MutableStateFlow<Pair<String, String>?>(null)
    val rosterTags: StateFlow<Pair<String, String>?> = _rosterTags

    /** Called when a failed poll means the live festival's events need refreshing. */
    var onEventGone: (() -> Unit)? = null

    /**
     * `false` only when the shown poll said `here: false`. Starts `true` before any poll has run.
     */
    private val _here = MutableStateFlow(true)
    val here: StateFlow<Boolean> = _here

    // Called with the festival id when the guests ETag changed between two polls of it
    var onGuestsChanged: ((eventId: String) -> Unit)? = null

    // Called when the groups or friendships ETag moved
    var onRosterEtagChanged: (suspend () -> Unit)? = null

    // Bumped by reset so replies to requests sent before it are dropped
    @Volatile
    private var generation = 0

    // Receives the monotonic time at which the request was sent, not when the reply arrived.
    var onLooking: ((eventId: String, sentElapsedMs: Long, serverExpiry: Instant?, serverNow: Instant) -> Unit)? = null

    // Invoked only for fresh replies that were kept, after the board and the disk copy are
    // updated.
    var onResponse: ((eventId: String, FriendsResponse) -> Unit)? = null

    init {
        // The legacy file is rewritten under its own festival's path and then removed, so this
        // migration runs at most once.
        disk.readOrNull(SavedPoll.serializer(), LEGACY_PATH)?.let { legacy ->
            disk.write(SavedPoll.serializer(), legacy, savedPath(legacy.festivalId))
            disk.remove(LEGACY_PATH)
        }
        // With no live festival this restores null, leaving the board empty and unanchored.
        restore(packs.liveFestival.value?.let { disk.readOrNull(SavedPoll.serializer(), savedPath(it.id)) })
        // a switch of the live festival shows the poll saved for it
        scope.launch {
            // The StateFlow replays its current id first; because that id matches what the line
            // above restored, nothing is read twice. Going to no live festival restores null and
            // clears the board.
            packs.liveFestival.map { it?.id }.distinctUntilChanged().collect { id ->
                if (id != saved?.festivalId) restore(id?.let { disk.readOrNull(SavedPoll.serializer(), savedPath(it)) })
            }
        }
    }

    /** Seconds since `p` was fixed, by the server clock extrapolated from the anchor. */
    fun ageSeconds(p: FriendPosition, atElapsedMs: Long = elapsedMs()): Double {
        // Before any anchor exists, every position reads as age zero.
        val anchor = anchor ?: return 0.0
        // For example, `at` 12:00:00 with an anchor of 12:00:10 and 5000 ms elapsed since
        // anchoring gives 10 + 5 = 15 s.
        return Duration.between(p.at, anchor.serverNow).toNanos() / 1e9 + (atElapsedMs - anchor.elapsedMs) / 1000.0
    }

    // Lets callers take readings on the same monotonic clock that anchors and `onLooking` stamps
    // use.
    fun elapsedNowMs(): Long = elapsedMs()

    fun startPolling() {
        // Calling this again while the loop runs does nothing.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                // Failures are caught inside, so one bad poll does not end the loop.
                pollRecordingError()
                delay(INTERVAL_MS)
            }
        }
    }

    fun pollNow() {
        // Runs independently of the loop and can overlap a loop poll.
        scope.launch { pollRecordingError() }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /** One poll of the live festival: updates the board, the saved poll and the roster ETags. */
    suspend fun poll() {
        val festival = packs.liveFestival.value ?: run {
            // no live festival: clear the board but still count the tick
            show(null, null)
            _pollCount.value += 1
            return
        }
        // the ETag belongs to the saved festival only
        if (festival.id != saved?.festivalId) etag = null
        // Compared after the request returns; any `reset` in between makes the reply stale.
        val generationAtStart = generation
        // stamped when the request goes out
        val elapsedAtStart = elapsedMs()
        val response = try {
            api.friends(festival.id, etag)
        } catch (e: ApiError) {
            // Events are refreshed only if no reset happened meanwhile. The error is rethrown so
            // the caller logs it and records it in `lastError`.
            if (generationAtStart == generation && friendsPollRefreshesEvents(festival.id, e.status, e.code)) onEventGone?.invoke()
            throw e
        }

        // a reset or a switch of the live festival while the request was out drops the reply
        if (generationAtStart != generation) return
        val currentFestival = packs.liveFestival.value
        if (currentFestival?.id != festival.id) return

        // Counted before the freshness check, so not-modified replies still count as ticks.
        _pollCount.value += 1
        // Not-modified replies leave the board, the anchor and the tag untouched.
        if (response !is Fetched.Fresh) return
        etag = response.etag
        val value = response.value

        onLooking?.invoke(festival.id, elapsedAtStart, value.looking?.expiresAt, value.now)

        var record = SavedPoll(festival.id, value, wallNow())
        // Read before `show` replaces `saved`. It is null on the first poll of a festival, so that
        // poll never reports a guests change.
        val priorGuestsEtag = saved?.takeIf { it.festivalId == festival.id }?.response?.guestsEtag
        // The anchor's monotonic reading is taken inside `show`, after the reply has arrived.
        show(record, value.now)
        disk.write(SavedPoll.serializer(), record, savedPath(festival.id))
        onResponse?.invoke(festival.id, value)
        if (priorGuestsEtag != null && value.guestsEtag != priorGuestsEtag) onGuestsChanged?.invoke(festival.id)
        // Both trackers are called before the `||`, so each sees its new tag even when the other
        // already moved.
        val groupsMoved = groups.groupsEtagSeen(value.groupsEtag)
        val friendshipsMoved = friendships.etagSeen(value.friendshipsEtag)
        if (groupsMoved || friendshipsMoved) onRosterEtagChanged?.invoke()

        // the local pack or schedule is behind the revisions the server reported
        val localBundle = packs.pairs.value[festival.id]
        val localPack = localBundle?.pack
        // A missing bundle or pack, or any revision mismatch, triggers a refresh. It runs in its
        // own coroutine, so a failure lands in `lastError` without failing this poll.
        if (localBundle == null || localPack == null || localPack.packRev != value.packRev || localBundle.schedule.scheduleRev != value.scheduleRev) {
            scope.launch {
                recordingError("pack refresh failed") { packs.refresh(festival.id, value.packRev, value.scheduleRev) }
            }
        }
    }

    /**
     * Polls now if `festivalId` is the live festival and returns the friends saved for it, or null.
     */
    suspend fun pollFresh(festivalId: String): List<FriendPosition>? {
        if (packs.liveFestival.value?.id != festivalId) return null
        poll()
        // If the live festival switched while the poll was out, `saved` belongs to another
        // festival and this returns null.
        val saved = saved?.takeIf { it.festivalId == festivalId } ?: return null
        return saved.response.friends
    }

    /**
     * Reports `looking` for `placeId`. The live festival gets a full poll; any other is fetched
     * without touching the board.
     */
    suspend fun pollLooking(placeId: String) {
        if (packs.liveFestival.value?.id == placeId) return poll()
        val generationAtStart = generation
        val elapsedAtStart = elapsedMs()
        // No tag is sent and `etag` is not updated, so this fetch leaves the live poll's
        // conditional state alone.
        val result = api.friends(placeId, etag = null)
        if (generationAtStart != generation) return
        if (result !is Fetched.Fresh) return
        val response = result.value
        onLooking?.invoke(placeId, elapsedAtStart, response.looking?.expiresAt, response.now)
    }

    /** Restores what the process survived with, re-anchored from wall time since `receivedAt`. */
    internal fun restore(restored: SavedPoll?) {
        val serverNow = restored?.let { record ->
            val sinceSaved = Duration.between(record.receivedAt, wallNow()).coerceAtLeast(Duration.ZERO)
            record.response.now.plus(sinceSaved)
        }
        show(restored, serverNow)
    }

    /** The friend a direction screen has open, with their latest shown position (null when none). */
    private val _focus = MutableStateFlow<Triple<String, String, FriendPosition?>?>(null)
    val focus: StateFlow<Triple<String, String, FriendPosition?>?> = _focus

    fun focus(festivalId: String, userId: String, position: FriendPosition?) {
        _focus.value = Triple(festivalId, userId, position)
    }

    /**
     * Merges one row into the shown positions when it belongs to the saved festival and the board
     * is anchored; a shown row with a later `at` wins.
     */
    fun merge(row: FriendPosition, festivalId: String) {
        // Rows for another festival, or arriving before any anchor exists, are discarded.
        if (saved?.festivalId != festivalId || anchor == null) return
        // The incoming row comes last in the list, so it replaces a shown row with the same id
        // unless the shown row's `at` is strictly later; on a tie the incoming row wins.
        _positions.update { laterRows(it, it.values + row) }
    }

    /**
     * Makes `record` the shown poll, anchored at `serverNow`; a null `serverNow` clears the board.
     */
    private fun show(record: SavedPoll?, serverNow: Instant?) {
        // rows shown for the same festival are kept if later; another festival starts empty
        val shownAtChanged = if (record != null && saved?.festivalId == record.festivalId) _positions.value else emptyMap()
        saved = record
        val current = if (serverNow != null) {
            anchor = Anchor(serverNow = serverNow, elapsedMs = elapsedMs())
            _anchorCount.value += 1
            laterRows(shownAtChanged, record?.response?.friends ?: emptyList())
        } else {
            anchor = null
            emptyMap()
        }
        _positions.value = current
        // both tags are written together
        _rosterTags.value = record?.response?.let { it.groupsEtag to it.friendshipsEtag }
        // only an explicit `here: false` reads as not here
        _here.value = record?.response?.here != false
    }

    /** One friend's detail for a festival. */
    suspend fun detail(festivalId: String, userId: String, etag: String?): Fetched<FriendDetail> =
        api.friend(festivalId, userId, etag)

    /** One friend's sets for a festival. */
    suspend fun friendSets(festivalId: String, userId: String, etag: String?): Fetched<FriendSetsResponse> =
        api.friendSets(festivalId, userId, etag)

    /** The time spent with companions at a festival. */
    suspend fun companions(festivalId: String): List<CompanionTime> =
        api.companions(festivalId).companions

    /** Stops polling and forgets all friends state, in memory and on disk. */
    fun reset() {
        // Bumped first so replies already in flight are dropped even if they return during the
        // rest of this reset.
        generation += 1
        stopPolling()
        etag = null
        show(null, null)
        // All saved polls, legacy and per-festival, live under this path.
        disk.remove("friends")
    }

    private suspend fun pollRecordingError() {
        recordingError("friends poll failed") {
            poll()
            // Reached only when `poll` did not throw, including when the reply was dropped or not
            // modified.
            _lastError.value = null
        }
    }

    /** Runs `work`, logging a failure and recording it in `lastError`; cancellation propagates. */
    private suspend fun recordingError(what: String, work: suspend () -> Unit) {
        try {
            work()
        } catch (e: CancellationException) {
            // `CancellationException` is an `Exception`, so without this rethrow `stopPolling`
            // could not end the loop.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, what, e)
            _lastError.value = e
        }
    }
}
