/*
 * Turns Firebase Cloud Messaging traffic into app actions: it registers and forgets the device
 * token, maps each data message to one refresh on the stores and services it was given, and routes
 * a tapped alert to a screen. Taps arrive as intents, are checked against a random open token and
 * a fixed key whitelist, and then go through the pure functions `target` and, for stage,
 * looking-for-you and saved-set alerts, a suspending `resolve` that polls or refreshes first.
 * Every failure lands in `lastError` instead of propagating, except cancellation, which is always
 * rethrown. The routed screen is published on `opened`, which sign-out clears.
 */
package com.prirator.mirage.push

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.data.FriendsService
import com.prirator.mirage.data.FriendshipsService
import com.prirator.mirage.data.GatheringStore
import com.prirator.mirage.data.GroupsService
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.data.UpdateCheck
import com.prirator.mirage.location.RepairSource
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * All collaborators and session checks are passed in as lambdas or services, so the class holds no
 * session state of its own beyond `opened`, `lastError` and the two callbacks.
 */
class PushService(
    private val api: ApiClient,
    private val packs: PackStore,
    private val groups: GroupsService,
    private val friends: FriendsService,
    private val friendships: FriendshipsService,
    private val updates: UpdateCheck,
    private val gatherings: GatheringStore,
    private val isSignedIn: () -> Boolean,
    private val isProfileComplete: () -> Boolean,
    /** The token an open intent must carry; see [openToken]. */
    private val expectedOpenToken: () -> String = { FALLBACK_OPEN_TOKEN },
    private val setRegistrationPending: (Boolean) -> Unit,
) {
    /** The route a tapped alert opens; cleared on sign-out. */
    val opened = MutableStateFlow<PushTarget?>(null)

    /** The last failure a push, refresh or registration recorded. */
    private val _lastError = MutableStateFlow<Throwable?>(null)
    // A read-only view of the flow that every catch block in the class writes to, so observers see
    // only the most recent failure.
    val lastError: StateFlow<Throwable?> = _lastError

    /** A single attempt; the [setRegistrationPending] flag is the retry. */
    @Volatile
    var onRegistrationFailed: ((Throwable) -> Unit)? = null

    /**
     * Fetch the current token and register it. A failure records the registration as
     * pending.
     */
    suspend fun register() = registerWith { fcmToken() }

    /** Register with a token `onNewToken` already delivered. */
    suspend fun registerToken(token: String) {
        // A token arriving before the profile is complete is dropped without touching the pending
        // flag.
        if (!isProfileComplete()) return
        registerWith { token }
    }

    /** Registers the token [token] yields; a failure is recorded and leaves the registration pending. */
    private suspend fun registerWith(token: suspend () -> String) {
        // `registered` records whether both the token fetch and `api.registerDevice` succeeded; a
        // failure in either goes to the same catch.
        val registered = try {
            api.registerDevice(token())
            true
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so a cancelled coroutine neither reports an error
            // nor changes the pending flag.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "FCM registration failed", e)
            _lastError.value = e
            onRegistrationFailed?.invoke(e)
            false
        }
        // Success clears the pending flag and failure sets it; for example, a network error leaves
        // `setRegistrationPending(true)`, and `retryRegistration` later decides whether to try
        // again.
        setRegistrationPending(!registered)
    }

    /**
     * Delete the FCM token and the Installation id. Best effort: a failure is reported,
     * not thrown.
     */
    suspend fun forget() {
        report("Forgetting the FCM token failed") {
            // The token is deleted before the Installation id; if the first call fails, the second
            // is skipped and only that failure is recorded.
            await(FirebaseMessaging.getInstance().deleteToken())
            await(FirebaseInstallations.getInstance().delete())
        }
    }

    /**
     * A data message: runs the refresh its [action] calls for. A failure is reported,
     * never thrown.
     */
    suspend fun handle(data: Map<String, String>) {
        report("Push ${data["type"]} failed") {
            // The festival list is read at the moment the message arrives, so a pack message for a
            // festival not yet loaded produces no action.
            when (val action = action(data, packs.festivals.value)) {
                is PushAction.RefreshPack ->
                    packs.refresh(action.festivalId, action.packRev, action.scheduleRev)
                PushAction.RefreshGroups -> groups.refresh()
                PushAction.PollFriends -> friends.poll()
                PushAction.RefreshFriendships -> friendships.refresh()
                is PushAction.RefetchEvent -> packs.refetch(action.gatheringId)
                is PushAction.PollEvent -> friends.pollFresh(action.gatheringId)
                is PushAction.PollLook -> friends.pollLooking(action.placeId)
                PushAction.RefreshEvents -> gatherings.refresh()
                // A type `action` does not map, or one missing a required key, is ignored
                // silently, without recording an error.
                null -> {}
            }
        }
    }

    /**
     * The alert's entry point: an intent is only read when it carries [ACTION_OPEN] and
     * the expected open token.
     */
    fun open(intent: Intent) {
        // An intent with any other action, including null, is ignored before any extra is read.
        if (intent.action != ACTION_OPEN) return
        // A missing token extra is null and never equals the expected string, so such an intent is
        // dropped.
        if (intent.getStringExtra(EXTRA_OPEN_TOKEN) != expectedOpenToken()) return
        // Lifted from fixed keys rather than the Intent itself, so nothing the tapped
        // notification carried beyond the push's own `data` reaches [target].
        val data = DATA_KEYS.mapNotNull { key ->
            intent.getStringExtra(key)?.let { key to it }
        }.toMap()
        // Hands off to the map overload, which repeats the signed-in check used by direct callers.
        open(data)
    }

    /** A tapped alert's data. Dropped outright until a session is signed in. */
    internal fun open(data: Map<String, String>) {
        if (!isSignedIn()) return
        // A type that names no screen stops here, so neither `onPushOpen` nor `opened` changes.
        val target = target(data) ?: return
        // Reported only for a tap that resolved to a route.
        data["type"]?.let { onPushOpen?.invoke(it) }
        // Direction alerts set the update check's wait.
        if (
            target is PushTarget.Friend || target is PushTarget.Stage ||
            target is PushTarget.LookingForYou
        ) {
            // Only the three direction targets set this wait; the same key is cleared in
            // `signedOut`.
            updates.setWait("direction.push", true)
        }
        // Subscribers receive the unresolved target; stage, looking-for-you and saved-set targets
        // still need the matching `resolve` call.
        opened.value = target
    }

    /** Fired with the alert's type when a tapped alert opens a route in a signed-in session. */
    @Volatile
    var onPushOpen: ((String) -> Unit)? = null

    /** Sign-out unwound the session, so no tap may navigate into the next one. */
    fun signedOut() {
        // Clearing both values together keeps a stale route from being replayed and the direction
        // wait from staying set after sign-out.
        opened.value = null
        updates.setWait("direction.push", false)
    }

    /**
     * What a stage alert opens, after a fresh friends poll. A failed poll or a zone the
     * pack lacks lands on the friends tab — see [stageTap].
     */
    suspend fun resolve(stage: PushTarget.Stage): PushTarget {
        val positions = try {
            // A null result from here stands for a failed poll, and `stageTap` turns it into the
            // friends tab.
            friends.pollFresh(stage.festivalId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "friends poll for a stage alert failed", e)
            _lastError.value = e
            null
        }
        // Zone ids come from the festival's saved pack; with no saved pair or pack, the set is
        // empty, so every stage tap falls back to the friends tab.
        val zones = packs.pairs.value[stage.festivalId]?.pack?.zones
            ?.mapTo(mutableSetOf()) { it.id }
            .orEmpty()
        // The decision itself is pure, so it can be tested without a poll; this method only
        // gathers its inputs.
        return stageTap(stage, positions, zones)
    }

    /** What a looking-for-you alert opens, after a fresh friends poll — see [lookingForYouTap]. */
    suspend fun resolve(target: PushTarget.LookingForYou): PushTarget {
        val positions = try {
            friends.pollFresh(target.festivalId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "friends poll for a looking_for_you alert failed", e)
            _lastError.value = e
            null
        }
        return lookingForYouTap(target, positions)
    }

    /**
     * What a saved-set alert opens: the saved pack pair and the one after a refresh to
     * the revisions the alert names, falling back to the festival summary's. Without
     * revisions, or when the refresh fails, no refreshed pair is returned.
     */
    suspend fun resolve(target: PushTarget.SavedSetChanged): SavedSetRefresh {
        val saved = packs.pairs.value[target.festivalId]
        val summary = packs.festivals.value.find { it.id == target.festivalId }
        // The alert's own revision wins; for example, alert packRev 9 with summary packRev 8
        // refreshes to 9, and an absent alert value takes the summary's 8.
        val packRev = target.packRev ?: summary?.packRev
        val scheduleRev = target.scheduleRev ?: summary?.scheduleRev
        // With either revision unknown, no refresh is attempted and only the pair saved before the
        // tap is returned.
        if (packRev == null || scheduleRev == null) return SavedSetRefresh(saved, null)
        val refreshed = try {
            packs.refresh(target.festivalId, packRev, scheduleRev)
            // The pair is reread after the refresh so the result reflects what `packs.refresh`
            // stored, while `saved` keeps the earlier pair for comparison.
            packs.pairs.value[target.festivalId]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "refresh for a saved_set_changed alert failed", e)
            _lastError.value = e
            null
        }
        // A failed refresh gives a null second value, so callers can tell a failed refresh apart
        // from one that changed nothing.
        return SavedSetRefresh(saved, refreshed)
    }

    /** The poll behind event alerts. A failure is recorded, never thrown. */
    suspend fun pollEvent(gatheringId: String) {
        try {
            // The returned positions are discarded; only the side effect of polling matters here.
            friends.pollFresh(gatheringId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "friends poll for an event alert failed", e)
            _lastError.value = e
        }
    }

    /** Fetch the current FCM token. */
    private suspend fun fcmToken(): String = suspendCancellableCoroutine { cont ->
        val task = FirebaseMessaging.getInstance().token
        // The continuation resumes exactly once, from the Task's completion listener, with either
        // the token or the Task's exception.
        task.addOnCompleteListener {
            if (it.isSuccessful) cont.resume(it.result)
            else cont.resumeWithException(it.exception!!)
        }
    }

    // Adapts any Play Services Task to a suspend call in the same way `fcmToken` does, so `forget`
    // can await both deletions in sequence.
    private suspend fun <T> await(task: Task<T>): T =
        suspendCancellableCoroutine { cont ->
            task.addOnCompleteListener {
                if (it.isSuccessful) cont.resume(it.result)
                else cont.resumeWithException(it.exception!!)
            }
        }

    /**
     * Run [work], logging and recording any failure as [what]; returns whether it went
     * through. Cancellation is rethrown.
     */
    private suspend fun report(what: String, work: suspend () -> Unit): Boolean {
        // The Boolean result lets a caller branch on success; `forget` and `handle` ignore it.
        return try {
            work()
            true
        } catch (e: CancellationException) {
            // Cancellation must propagate so structured concurrency can tear down the caller.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, what, e)
            _lastError.value = e
            false
        }
    }

    companion object {
        private const val TAG = "PushService"

        const val ACTION_OPEN = "com.prirator.mirage.push.OPEN"
        const val EXTRA_OPEN_TOKEN = "com.prirator.mirage.push.OPEN_TOKEN"
        private const val PREFS_PUSH = "com.prirator.mirage.push"
        private const val KEY_OPEN_TOKEN = "open_token"

        /**
         * Volatile so the unlocked fast path in `openToken` sees a token written inside the lock
         * on another thread.
         */
        @Volatile
        private var cachedOpenToken: String? = null

        /** What [open] expects when no token is supplied. */
        private val FALLBACK_OPEN_TOKEN: String = newRandomToken()

        /**
         * The alert intent's whitelist: anything not named here never reaches the router.
         */
        internal val DATA_KEYS: List<String> = listOf(
            "type",
            "festival_id",
            "user_id",
            "group_id",
            "zone_id",
            "user_ids",
            "gathering_id",
            "pack_rev",
            "code",
            "set_id",
            "schedule_rev",
        )

        /** The `type`s that post a notification. */
        private val ALERT_TYPES = setOf(
            "group_joined",
            "friend_arrived",
            "friend_request",
            "friend_added",
            "stage_arrived",
            "friends_here",
            "looking_for_you",
            "gathering_invited",
            "gathering_joined",
            "gathering_changed",
            "gathering_ended",
            "gathering_arrived",
            "gathering_stage_arrived",
            "gathering_friends_here",
            "gathering_looking_for_you",
            "saved_set_changed",
        )

        /** The token the open intent must carry, minted on first use and persisted. */
        internal fun openToken(context: Context): String {
            // Fast path: once a token is cached, later calls skip both the lock and
            // SharedPreferences.
            cachedOpenToken?.let { return it }
            // The cache is checked again under the lock so two first callers cannot each mint and
            // persist a different token.
            return synchronized(this) {
                cachedOpenToken ?: run {
                    val app = context.applicationContext
                    val prefs = app.getSharedPreferences(PREFS_PUSH, Context.MODE_PRIVATE)
                    // An existing persisted token is reused across process restarts; only the
                    // first run ever mints one, which is saved asynchronously with `apply`.
                    val persisted = prefs.getString(KEY_OPEN_TOKEN, null)
                        ?: newRandomToken().also { prefs.edit().putString(KEY_OPEN_TOKEN, it).apply() }
                    // The cache is set to whatever was read or minted, so every later call in this
                    // process returns the same string.
                    persisted.also { cachedOpenToken = it }
                }
            }
        }

        private fun newRandomToken(): String {
            // Each of the 16 random bytes becomes two lowercase hex digits, giving a 32-character
            // token.
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            // `%02x` pads with a leading zero, so every byte contributes exactly two characters
            // and the token length is fixed.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /**
         * Only the `type` value is passed on; a message without one passes null.
         */
        fun repairSource(data: Map<String, String>): String =
            RepairSource.push(data["type"])

        /**
         * A message whose type is missing or absent from `ALERT_TYPES` posts no notification, even
         * when `action` still refreshes on it.
         */
        internal fun isAlert(data: Map<String, String>): Boolean = data["type"] in ALERT_TYPES

        /** Saved-set alerts post to their own channel so the user can mute exactly them. */
        internal fun alertChannel(data: Map<String, String>): AlertChannel =
            if (data["type"] == "saved_set_changed") AlertChannel.Sets else AlertChannel.Friends

        /** The notification tag for an alert, built from its identifying keys. */
        internal fun alertTag(data: Map<String, String>): String = listOfNotNull(
            data["type"],
            data["group_id"],
            data["festival_id"],
            data["gathering_id"],
            data["user_id"],
            data["zone_id"],
            data["set_id"],
        ).joinToString(":")

        /**
         * Retry only when a registration is pending and the profile is complete, matching the
         * guard in `registerToken`; either flag false means no retry.
         */
        internal fun retryRegistration(pending: Boolean, profileComplete: Boolean): Boolean =
            pending && profileComplete

        /** The data of a locally scheduled set reminder, in the shape of a push payload. */
        internal fun reminderData(
            festivalId: String,
            setId: String,
            title: String,
            body: String,
        ): Map<String, String> = mapOf(
            "type" to TYPE_SET_REMINDER,
            "festival_id" to festivalId,
            "set_id" to setId,
            "title" to title,
            "body" to body,
        )

        /**
         * Reminders share the push data shape so a tapped reminder goes through the same `target`
         * mapping as a real push.
         */
        const val TYPE_SET_REMINDER = "set_reminder"

        /** The refresh a data message calls for, or null to drop it. */
        internal fun action(
            data: Map<String, String>,
            festivals: List<FestivalSummary>,
        ): PushAction? { return when (data["type"]) {
            "pack_changed", "schedule_changed", "saved_set_changed" -> {
                // A missing revision falls back to the festival summary's; one that doesn't
                // parse drops the message, as does a festival that isn't loaded.
                val festivalId = data["festival_id"] ?: return null
                // A present but non-numeric revision drops the whole message through the non-local
                // return, while an absent one stays null and falls back below; for example,
                // `pack_rev` "abc" yields null for the action.
                val packRev = data["pack_rev"]?.let { it.toIntOrNull() ?: return null }
                // Same rule as `pack_rev`: absent means fall back, unparseable means drop.
                val scheduleRev = data["schedule_rev"]?.let { it.toIntOrNull() ?: return null }
                // The festival must be loaded even when both revisions came with the message, so a
                // message for an unknown festival always yields null.
                val festival = festivals.find { it.id == festivalId } ?: return null
                // Example: `festival_id` "f", no `pack_rev`, `schedule_rev` "7", summary packRev
                // 3, gives RefreshPack("f", 3, 7).
                PushAction.RefreshPack(
                    festivalId,
                    packRev ?: festival.packRev,
                    scheduleRev ?: festival.scheduleRev,
                )
            }
            "group_joined" -> PushAction.RefreshGroups
            "friend_arrived" -> PushAction.PollFriends
            "friend_added" -> PushAction.RefreshFriendships
            "friend_request" -> PushAction.RefreshFriendships
            "gathering_arrived" -> PushAction.PollEvent(data["gathering_id"] ?: return null)
            "gathering_pack_changed" -> PushAction.RefetchEvent(data["gathering_id"] ?: return null)
            "look" -> data["festival_id"]?.let { PushAction.PollLook(it) } ?: PushAction.PollFriends
            "gathering_look" -> PushAction.PollLook(data["gathering_id"] ?: return null)
            "gathering_invited" -> PushAction.RefreshEvents
            "gathering_joined" -> PushAction.RefreshEvents
            "gathering_changed" -> PushAction.RefreshEvents
            "gathering_ended" -> PushAction.RefreshEvents
            else -> null
        } }

        /** The screen a tapped alert opens, or null when the data doesn't name one. */
        internal fun target(data: Map<String, String>): PushTarget? = when (data["type"]) {
            // A message with no `type` opens nothing, just as an unrecognised type does in the
            // final branch.
            null -> null
            // An unparseable user_ids opens nothing.
            "friends_here", "stage_arrived" -> {
                val festivalId = data["festival_id"]
                val zoneId = data["zone_id"]
                // A `user_ids` value that is not valid JSON gives null, and the branch then
                // returns no target.
                val userIds = data["user_ids"]?.let(::userIds)
                if (festivalId != null && zoneId != null && userIds != null) {
                    PushTarget.Stage(festivalId, zoneId, userIds)
                } else {
                    null
                }
            }
            "friend_arrived" -> {
                val festivalId = data["festival_id"]
                val userId = data["user_id"]
                if (festivalId != null && userId != null) {
                    PushTarget.Friend(festivalId, userId)
                } else {
                    null
                }
            }
            "gathering_arrived" -> {
                val gatheringId = data["gathering_id"]
                val userId = data["user_id"]
                if (gatheringId != null && userId != null) {
                    // Event arrivals reuse the Friend target with the gathering id in the festival
                    // position.
                    PushTarget.Friend(gatheringId, userId)
                } else {
                    null
                }
            }
            "gathering_stage_arrived", "gathering_friends_here" -> {
                val gatheringId = data["gathering_id"]
                val zoneId = data["zone_id"]
                val userIds = data["user_ids"]?.let(::userIds)
                if (gatheringId != null && zoneId != null && userIds != null) {
                    // Event stage alerts reuse the Stage target with the gathering id in place of
                    // the festival id, so `resolve` polls and looks up zones by that id.
                    PushTarget.Stage(gatheringId, zoneId, userIds)
                } else {
                    null
                }
            }
            "looking_for_you" -> {
                val festivalId = data["festival_id"]
                val userId = data["user_id"]
                if (festivalId != null && userId != null) {
                    PushTarget.LookingForYou(festivalId, userId)
                } else {
                    null
                }
            }
            "gathering_looking_for_you" -> {
                val gatheringId = data["gathering_id"]
                val userId = data["user_id"]
                if (gatheringId != null && userId != null) {
                    // The gathering id again takes the festival slot, so `resolve` polls the
                    // gathering's positions.
                    PushTarget.LookingForYou(gatheringId, userId)
                } else {
                    null
                }
            }
            "gathering_invited" -> data["code"]?.let(PushTarget::EventInvite)
            // Joins, changes and endings land on the event itself.
            "gathering_ended", "gathering_changed", "gathering_joined" ->
                data["gathering_id"]?.let(PushTarget::Event)
            "group_joined" -> data["group_id"]?.let(PushTarget::Group)
            "friend_request", "friend_added" -> PushTarget.Friendships
            "set_reminder" -> {
                val festivalId = data["festival_id"]
                val setId = data["set_id"]
                if (festivalId != null && setId != null) {
                    PushTarget.SetReminder(festivalId, setId)
                } else {
                    null
                }
            }
            "saved_set_changed" -> {
                val festivalId = data["festival_id"]
                val setId = data["set_id"]
                if (festivalId != null && setId != null) {
                    PushTarget.SavedSetChanged(
                        festivalId,
                        setId,
                        data["pack_rev"]?.toIntOrNull(),
                        data["schedule_rev"]?.toIntOrNull(),
                    )
                } else {
                    null
                }
            }
            else -> null
        }

        /** The ids a stage alert names, or null when they don't parse as a JSON list of strings. */
        internal fun userIds(raw: String): List<String>? =
            try {
                // Decoding fails, and this returns null, for malformed JSON and for any element
                // that is not a string, such as `[1]`.
                Json.decodeFromString(ListSerializer(String.serializer()), raw)
            } catch (_: IllegalArgumentException) {
                // Only IllegalArgumentException is caught, which covers the serialization
                // exceptions the decoder throws for bad input.
                null
            }

        /**
         * The tap's resolution: one present friend opens that friend, several the stage
         * filter, and a failed poll, an unknown zone or nobody present the friends tab.
         */
        internal fun stageTap(
            stage: PushTarget.Stage,
            positions: Collection<FriendPosition>?,
            zoneIds: Set<String>,
        ): PushTarget {
            // Both a failed poll and a zone the pack does not know open the friends tab before any
            // position is inspected.
            if (positions == null || stage.zoneId !in zoneIds) return PushTarget.FriendsTab
            // Friends count as live only when their polled position is in the alert's zone; anyone
            // who has moved elsewhere is excluded.
            val live = positions.filter { it.zoneId == stage.zoneId }.mapTo(mutableSetOf()) { it.id }
            // `distinct` keeps a repeated id from counting as several friends; for example, alert
            // ids ["a","a","b"] with live {"a"} give present ["a"].
            val present = stage.userIds.distinct().filter { it in live }
            // Zero present falls back to the friends tab, exactly one opens that friend, and two
            // or more open the stage filter.
            return when {
                present.isEmpty() -> PushTarget.FriendsTab
                // The Friend target carries the stage's festival id, which is the gathering id for
                // event stage alerts.
                present.size == 1 -> PushTarget.Friend(stage.festivalId, present.single())
                else -> PushTarget.StageFilter(stage.zoneId)
            }
        }

        /**
         * Opens the sender as a friend when the poll shows their position, and their card
         * otherwise.
         */
        internal fun lookingForYouTap(
            target: PushTarget.LookingForYou,
            positions: Collection<FriendPosition>?,
        ): PushTarget =
            if (positions?.firstOrNull { it.id == target.userId }?.coordinate != null) {
                // The sender's position must be found and carry a coordinate; a failed poll makes
                // `positions` null and falls through to the card.
                PushTarget.Friend(target.festivalId, target.userId)
            } else {
                // The card needs only the user id, so it opens even when the poll failed.
                PushTarget.LookingForYouCard(target.userId)
            }
    }
}
