/*
 * Builds the app's whole service graph in one object and connects it. Property initializers create
 * stores and services in dependency order. The init block then installs callbacks between them and
 * launches long-lived collectors on a main-thread supervisor scope, while the lifecycle methods
 * drive foreground, background and wake work. Small UI flags persist to one SharedPreferences file
 * and are mirrored into StateFlows, so observers see a write at once. The isActive flag gates
 * saved-set sync, telemetry, tile prefetch and the own-stats recompute, and sign-out cancels
 * in-flight shared refreshes before resetting every store.
 */
package com.prirator.mirage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.prirator.mirage.core.LookedFor
import com.prirator.mirage.core.PhotoItem
import com.prirator.mirage.core.PhotoMatching
import com.prirator.mirage.core.RequiredUpdates
import com.prirator.mirage.core.SetsWatched
import com.prirator.mirage.core.Stats
import com.prirator.mirage.core.Visits
import com.prirator.mirage.core.model.EventsUploadResponse
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.data.Disk
import com.prirator.mirage.data.FriendsSavedSetsStore
import com.prirator.mirage.data.FriendsSavedSetsSync
import com.prirator.mirage.data.FriendsService
import com.prirator.mirage.data.FriendshipsService
import com.prirator.mirage.data.GatheringStore
import com.prirator.mirage.data.GroupsService
import com.prirator.mirage.data.MapTileStore
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.data.PeopleLevelsService
import com.prirator.mirage.data.SavedSetsStore
import com.prirator.mirage.data.SavedSetsSync
import com.prirator.mirage.data.Session
import com.prirator.mirage.data.UpdateCheck
import com.prirator.mirage.location.EventUploader
import com.prirator.mirage.location.LocationService
import com.prirator.mirage.location.PhotoLibrary
import com.prirator.mirage.location.SharingNotice
import com.prirator.mirage.location.TraceRestore
import com.prirator.mirage.location.TraceStore
import com.prirator.mirage.location.TrackingCheckWorker
import com.prirator.mirage.location.refreshIfBehind
import com.prirator.mirage.nearby.BluetoothNearbySource
import com.prirator.mirage.nearby.NearbyAdvertiser
import com.prirator.mirage.nearby.NearbyAvailability
import com.prirator.mirage.nearby.NearbyKeys
import com.prirator.mirage.nearby.SeekRequests
import com.prirator.mirage.nearby.ServerClock
import com.prirator.mirage.push.PushService
import com.prirator.mirage.reminders.PlanReason
import com.prirator.mirage.reminders.ReminderScheduler
import com.prirator.mirage.telemetry.CrashTracker
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.telemetry.TelemetryQueue
import com.prirator.mirage.ui.friends.LookSessions
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate

/**
 * The root wiring: builds every core service and wires their callbacks together.
 *
 * Reactive graphs (`packs` recompute, friends poll, sync) are driven by collecting the
 * relevant `StateFlow`s in long-lived scope jobs.
 */
class AppServices(context: Context) {
    /**
     * Keeps only the application context, so this long-lived object never holds on to whatever
     * activity or service context was passed in.
     */
    private val app: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failing child from cancelling the sibling collectors launched in
     * init. Main.immediate runs launched work at once when the caller is already on the main
     * thread, instead of posting it.
     */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Every persisted flag below shares this one private file; the key constants in the companion
     * object name its entries.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences("com.prirator.mirage", Context.MODE_PRIVATE)

    // ── Core services ──
    val api: ApiClient = ApiClient()
    /**
     * Root directory of on-disk state; the trace store and the second session token path are built
     * under disk.root.
     */
    val disk: Disk = Disk(File(app.filesDir, "Mirage"))
    /**
     * Session receives two token file locations: one in no-backup storage and one under the Disk
     * root.
     */
    val session: Session = Session(api, disk, File(app.noBackupFilesDir, "session/token"), File(disk.root, "session/token"))
    val mapTiles: MapTileStore = MapTileStore(app, api)
    /**
     * The first callback hands a value to the tile store's eviction and the second reports a
     * stored active pack. mapTiles is declared just above, so it is already set when either lambda
     * runs.
     */
    val packs: PackStore = PackStore(
        api, disk,
        { mapTiles.evictUnused(it) },
        { mapTiles.onActivePackStored(it) },
    )
    /**
     * Kotlin initializes properties in textual order, so each service here must come after
     * everything it is handed.
     */
    val friendships: FriendshipsService = FriendshipsService(api, disk)
    val peopleLevels: PeopleLevelsService = PeopleLevelsService(api, disk)
    /**
     * GroupsService takes the session's user flow and the friendships flow, so session and
     * friendships must be initialized above this line.
     */
    val groups: GroupsService = GroupsService(api, disk, session.me, friendships.friendships, scope)
    /**
     * Built after packs, groups and friendships, all of which it receives.
     */
    val friends: FriendsService = FriendsService(api, packs, groups, friendships, disk, scope)
    val trace: TraceStore = TraceStore(File(disk.root, "trace"))
    val uploader: EventUploader = EventUploader(app, api, disk)
    val gatherings: GatheringStore = GatheringStore(api, disk)
    /**
     * Built last among the core services because it is handed packs, the trace store, the uploader
     * and gatherings.
     */
    val location: LocationService = LocationService(app, packs, trace, uploader, gatherings)
    /** The standing tracking notice, watching authorization and the trace. */
    private val sharingNotice: SharingNotice = SharingNotice(app, location, gatherings, api, scope)
    /**
     * Photo items it scans are kept in memory by this class only, in photoItems, and cleared on
     * sign-out.
     */
    val photos: PhotoLibrary = PhotoLibrary(app, disk)
    /** Update check for this build's channel. */
    val updates: UpdateCheck = UpdateCheck(
        RequiredUpdates.channel("release", "sideload"),
        471L,
        "com.prirator.mirage",
        scope,
        api::builds,
    )
    /** Personal plan (bookmarks). */
    val savedSets: SavedSetsStore = SavedSetsStore(disk)
    /**
     * The trailing lambda gates syncing to the foreground with a completed profile. isActive is
     * declared further down, but the lambda reads it only when invoked, not while this initializer
     * runs.
     */
    val savedSetsSync: SavedSetsSync = SavedSetsSync(
        api, packs, savedSets, scope,
    ) { isActive.value && session.isProfileComplete.value }
    /**
     * Friends' saved sets are stored apart from the user's own plan and reset separately on
     * sign-out.
     */
    val friendsSaved: FriendsSavedSetsStore = FriendsSavedSetsStore(disk)
    /**
     * Uses the same foreground-and-profile gate as the user's own saved-set sync.
     */
    val friendsSavedSync: FriendsSavedSetsSync = FriendsSavedSetsSync(
        api, packs, friendsSaved, scope,
    ) { isActive.value && session.isProfileComplete.value }
    /**
     * Plans reminders from the packs and the user's saved sets; launch and backgroundWake both
     * call plan with the Launch reason.
     */
    val reminders: ReminderScheduler = ReminderScheduler(app, disk, scope, packs, savedSets)
    /**
     * State is passed as lambdas so PushService reads current sign-in and profile values at each
     * call. The last lambda persists the pending-registration flag that retryPendingRegistration
     * reads and clearAfterSignOut removes.
     */
    val push: PushService = PushService(
        api,
        packs,
        groups,
        friends,
        friendships,
        updates,
        gatherings,
        { session.isSignedIn.value },
        { session.isProfileComplete.value },
        { PushService.openToken(app) },
        { on ->
            prefs.edit().putBoolean(KEY_PUSH_PENDING, on).apply()
        },
    )

    // ── Direct nearby ──
    /** The advertising-key schedule's disk storage, kept in no-backup storage. */
    private val nearbyDisk: Disk = Disk(File(app.noBackupFilesDir, "nearby"))
    /** Nearby availability the UI gates on, refreshed on each foreground. */
    val nearbyAvailability: NearbyAvailability = NearbyAvailability(app)
    /** Advertising-key schedule, kept against the server-corrected clock. */
    val nearbyKeys: NearbyKeys = NearbyKeys(
        api,
        nearbyDisk,
        ServerClock(
            nearbyDisk,
            System::currentTimeMillis,
            ::bootCount,
        ),
    )
    /** Advertises IDs for the active event or gathering. */
    val nearbyAdvertiser: NearbyAdvertiser = NearbyAdvertiser(
        app, nearbyKeys, trace, packs, nearbyAvailability,
    )
    /** Mutual-seek broadcasts and their sessions. */
    val seekRequests: SeekRequests = SeekRequests(api, System::currentTimeMillis)
    /** "Find a friend" sessions. */
    val lookSessions: LookSessions = LookSessions(api)
    /** This phone's own recent look. */
    private val lookedFor: LookedFor = LookedFor()
    /**
     * Loaded synchronously from prefs at construction and false when the key has never been
     * written.
     */
    private val _nearbyAsked = MutableStateFlow(prefs.getBoolean(KEY_NEARBY_ASKED, false))
    /** Whether the nearby permission has been asked for. */
    val nearbyAsked: StateFlow<Boolean> = _nearbyAsked

    /**
     * apply writes the file asynchronously, and the flow is updated right after, so observers see
     * true without waiting for disk. Nothing in this class sets the flag back to false.
     */
    fun setNearbyAsked() {
        prefs.edit().putBoolean(KEY_NEARBY_ASKED, true).apply()
        _nearbyAsked.value = true
    }

    /** The Bluetooth discovery source the recording view wires to [seekRequests]. */
    fun bluetoothNearbySource(): BluetoothNearbySource = BluetoothNearbySource(
        app,
        nearbyKeys,
        nearbyAvailability,
        { id ->
            (packs.festivals.value + packs.gatherings.value).firstOrNull { it.id == id }?.timeZone
        },
    )

    /** The device boot count, fed to the server clock. */
    @Suppress("DEPRECATION")
    internal fun bootCount(): Int =
        android.provider.Settings.Global.getInt(app.contentResolver, android.provider.Settings.Global.BOOT_COUNT, 0)
    /**
     * Same load-from-prefs pattern as nearbyAsked, defaulting to false.
     */
    private val _notificationsAsked = MutableStateFlow(prefs.getBoolean(KEY_NOTIFICATIONS_ASKED, false))
    /** Whether the notification permission has been asked for. */
    val notificationsAsked: StateFlow<Boolean> = _notificationsAsked

    /**
     * Persisted so the legend keeps its expanded state across launches.
     */
    private val _mapLegendExpanded = MutableStateFlow(
        prefs.getBoolean(KEY_MAP_LEGEND_EXPANDED, false),
    )
    val mapLegendExpanded: StateFlow<Boolean> = _mapLegendExpanded

    /**
     * The !! holds because the default emptySet() is returned for a missing key. toSet() copies
     * the stored set, so later edits never touch the instance the preferences returned.
     */
    private val _mapHiddenCategories: MutableStateFlow<Set<String>> = MutableStateFlow(
        prefs.getStringSet(KEY_MAP_HIDDEN_CATEGORIES, emptySet())!!.toSet(),
    )

    /** Category IDs hidden through the map legend. */
    val mapHiddenCategories: StateFlow<Set<String>> = _mapHiddenCategories

    /**
     * Loaded with a false default; only setLocationFixShown changes it.
     */
    private val _locationFixShown = MutableStateFlow(prefs.getBoolean(KEY_LOCATION_FIX_SHOWN, false))

    /** Whether the user-location fix has been shown at least once. */
    val locationFixShown: StateFlow<Boolean> = _locationFixShown

    /**
     * One-way like setNearbyAsked: only ever stores true.
     */
    fun setNotificationsAsked() {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS_ASKED, true).apply()
        _notificationsAsked.value = true
    }

    /**
     * Writes prefs and the flow together, so the stored value and the visible value match.
     */
    fun setMapLegendExpanded(expanded: Boolean) {
        prefs.edit().putBoolean(KEY_MAP_LEGEND_EXPANDED, expanded).apply()
        _mapLegendExpanded.value = expanded
    }

    /**
     * Example: with {a} hidden, toggling "b" stores {a, b} and logs map_hide; toggling "a" then
     * stores {b} and logs map_show. Each call builds a new set rather than mutating the current
     * one.
     */
    fun toggleMapCategoryHidden(id: String) {
        val wasHidden = _mapHiddenCategories.value.contains(id)
        val next = if (wasHidden) _mapHiddenCategories.value - id else _mapHiddenCategories.value + id
        prefs.edit().putStringSet(KEY_MAP_HIDDEN_CATEGORIES, next).apply()
        _mapHiddenCategories.value = next
        telemetry.log("action", mapOf("action" to if (wasHidden) "map_show" else "map_hide"))
    }

    /**
     * One-way: never cleared here, including on sign-out.
     */
    fun setLocationFixShown() {
        prefs.edit().putBoolean(KEY_LOCATION_FIX_SHOWN, true).apply()
        _locationFixShown.value = true
    }

    // ── The trace-share prompt: whether it has been shown, separately for a live trace
    // and for an ended one. A null value means nothing was stored yet. ──
    private val _traceLive = MutableStateFlow(storedBoolean(KEY_TRACE_LIVE))
    /** Whether the prompt has been shown for the live trace. */
    val traceLive: StateFlow<Boolean?> = _traceLive
    /**
     * Tri-state like the live flag: null until first stored.
     */
    private val _traceEnded = MutableStateFlow(storedBoolean(KEY_TRACE_ENDED))
    /** Whether the prompt has been shown for the ended trace. */
    val traceEnded: StateFlow<Boolean?> = _traceEnded

    /**
     * The contains check separates "never stored" (null) from a stored false. getBoolean's default
     * is never used, because the key is known to be present.
     */
    private fun storedBoolean(key: String): Boolean? = if (prefs.contains(key)) prefs.getBoolean(key, false) else null

    /** Remember (or clear) that a prompt has been shown. */
    fun setTraceShown(ended: Boolean, shown: Boolean) {
        // Chooses the key and the flow from the same ended flag, so prefs and flow stay paired.
        // Storing false still writes the key, so the value reads back as false, not null.
        val key = if (ended) KEY_TRACE_ENDED else KEY_TRACE_LIVE
        prefs.edit().putBoolean(key, shown).apply()
        (if (ended) _traceEnded else _traceLive).value = shown
    }

    /** This phone's own event stats, keyed by event ID. */
    private val _meStats = MutableStateFlow<Map<String, MeResult>>(emptyMap())
    /**
     * Replaced whole by each recompute pass and emptied on sign-out.
     */
    val meStats: StateFlow<Map<String, MeResult>> = _meStats

    /** Sets own stats directly, for debugging. */
    internal fun showMeStatsForDebug(stats: Map<String, MeResult>) {
        // The next recomputeMeStats pass overwrites whatever is set here.
        _meStats.value = stats
    }

    /**
     * setOnboardingCompleted(false) in clearAfterSignOut sends the next account back through
     * onboarding.
     */
    private val _onboardingCompleted = MutableStateFlow(prefs.getBoolean(KEY_ONBOARDING, false))
    /** The onboarding gate for the root switch. */
    val onboardingCompleted: StateFlow<Boolean> = _onboardingCompleted

    /**
     * Also reset to false on sign-out.
     */
    private val _photoStepDone = MutableStateFlow(prefs.getBoolean(KEY_PHOTO_STEP, false))
    /** Whether onboarding's optional photo step has been completed or skipped. */
    val photoStepDone: StateFlow<Boolean> = _photoStepDone

    /**
     * Passed to launchRecorded and recordFailure, which store failures here. The flow holds only
     * the most recent one.
     */
    internal val _lastError = MutableStateFlow<Throwable?>(null)
    /** The latest recorded app action error. */
    val lastError: StateFlow<Throwable?> = _lastError

    /**
     * The single foreground flag, true between didBecomeActive and didEnterBackground. Sync gates,
     * telemetry and the prefetch combine all read it.
     */
    internal val isActive = MutableStateFlow(false)

    /**
     * Shared by the telemetry queue file and the crash tracker.
     */
    private val telemetryDir = File(app.filesDir, "telemetry")

    /** App telemetry, queued on disk. */
    val telemetry: Telemetry = Telemetry(
        api,
        TelemetryQueue(File(telemetryDir, "queue.json")),
        { isActive.value },
        { Telemetry.scheduleWorker(app) },
    )

    /** Crash-signal capture, reported through telemetry. */
    private val crashTracker: CrashTracker = CrashTracker(
        telemetryDir,
        471L,
    ) { kind, detail, build -> telemetry.log("crash", mapOf("kind" to kind, "detail" to detail, "build" to build)) }

    /** Photo items by festival id, kept in memory only. */
    internal var photoItems: Map<String, List<PhotoItem>> = emptyMap()

    /**
     * Runs after every property declared above it and before those declared below it, such as
     * refreshRun, eventsRun and traceRestore. Callbacks installed here capture those later fields
     * but read them only when invoked.
     */
    init {
        // Telemetry funnels: API failures, location errors, push opens and registration failures.
        Telemetry.install(telemetry)
        // Each API failure becomes one "error" event carrying its kind, code and path.
        api.onApiError = { kind, code, path ->
            telemetry.log("error", mapOf("kind" to kind, "code" to code, "path" to path))
        }
        // Location errors are logged with a fixed kind of "location".
        location.onLocationError = { code ->
            telemetry.log("error", mapOf("kind" to "location", "code" to code))
        }
        // Records which push type the user opened.
        push.onPushOpen = { type: String -> telemetry.log("push_open", mapOf("type" to type)) }
        // Code choice: an ApiError with a code logs that code, an ApiError without one logs its
        // status as text, and any other throwable logs its class's simple name, for example
        // "IOException".
        push.onRegistrationFailed = { error: Throwable ->
            val code = if (error is ApiError) error.code ?: error.status.toString() else error.javaClass.simpleName
            telemetry.log("error", mapOf("kind" to "push_register", "code" to code))
        }
        // Each friend search started is logged as a search_friend action.
        lookSessions.onSearchStarted = {
            telemetry.log("action", mapOf("action" to "search_friend"))
        }
        // Completing the profile runs the invite-join, full refresh and push registration chain.
        session.onProfileComplete = ::profileBecameComplete
        // Whenever a default network becomes available, a pending push registration gets another
        // try and the saved sets queued while offline are sent.
        app.getSystemService(ConnectivityManager::class.java)
            ?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // Called on a ConnectivityManager thread, so the retry and the send are launched
                // into the app scope rather than run here.
                override fun onAvailable(network: Network) {
                    scope.launch { retryPendingRegistration() }
                    scope.launch { AppServicesOnAvailableScope(this@AppServices)(this) }
                }
            })
        // An account must not inherit membership, caches, or reminders from the previous one.
        session.onSignOut = {
            clearAfterSignOut()
        }
        // Session calls this to drop push state through the push service.
        session.forgetPush = {
            push.forget()
        }
        // Clear the in-memory location log as soon as the account is gone.
        session.onAccountGone = { location.log.clear() }
        // The server rejected the token: recover the client.
        api.onUnauthorized = { token ->
            launchRecorded(scope, _lastError) { unauthorize(token) }
        }
        // Region events from the location service lead to backgroundWake, which does nothing until
        // the profile is complete.
        location.onRegionEvent = { backgroundWake() }
        // Feed uploads into the diagnostics log.
        uploader.onSent = { key, eventTotal, answer, sentMs ->
            location.log.add("200 $key, $eventTotal events")
            // Record the server's look state for the upload's place.
            val groundId = EventUploader.groundIdOf(key)
            looking(groundId, sentMs, answer.looking?.expiresAt, answer.now)
        }
        // Upload failures are only written to the diagnostics log, not to telemetry.
        uploader.onFailed = { key -> location.log.add("upload failed $key") }
        // Each finished upload's festival id and answer are handed on to refreshAfterUpload.
        uploader.onUploadFinished = ::refreshAfterUpload
        // A membership change triggers an immediate friends poll rather than waiting for the next
        // one.
        groups.onMembershipChanged = { friends.pollNow() }
        // Level changes run their work in the app scope, with any failure stored in lastError.
        groups.onLevelsChanged = {
            launchRecorded(scope, _lastError) { refreshPeopleLevels() }
        }
        // Same recorded-work pattern as group level changes.
        friendships.onLevelsChanged = {
            launchRecorded(scope, _lastError) { refreshPeopleLevelsOnce() }
        }
        // A new roster etag leads to a people-levels refresh.
        friends.onRosterEtagChanged = {
            peopleLevels.refresh()
        }

        // Runs on the main scope for the whole object lifetime; only the supervisor keeps a
        // failure here from cancelling the other collectors.
        scope.launch {
            // Without drop, this collector also receives the current pairs, so rosterUpdate runs
            // once for the initial value.
            packs.pairs.collect(SchedulePlanCollector(this@AppServices))
        }
        // Changes to the saved sets after the first value.
        scope.launch {
            // drop(1) skips the value a StateFlow replays to a new collector, so only later edits
            // reach savedSetsUpdate.
            savedSets.saved.drop(1).collect(SavePlanCollector(this@AppServices))
        }
        // Changes to the pack pairs after the first value.
        scope.launch {
            // As above: only pair changes after subscription reach packPairsChanged.
            packs.pairs.drop(1).collect(PacksChangedCollector(this@AppServices))
        }
        // React only when the trace events actually change.
        scope.launch {
            // Mapping to a summary before distinctUntilChanged means emissions with an equal
            // summary do not call traceEventsChanged.
            NonEmptyKeysFlow(trace.events)
                .distinctUntilChanged()
                .collect(TracedCollector(this@AppServices))
        }
        // Recompute the packs when the system time or time zone changes.
        val timeChangeReceiver = object : BroadcastReceiver() {
            // With no handler given, Android delivers onReceive on the main thread, so the
            // recompute runs there.
            override fun onReceive(context: Context, intent: Intent) {
                packs.recompute()
            }
        }
        // Listens for both manual clock changes and time-zone changes.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        // RECEIVER_NOT_EXPORTED stops other apps from sending to this receiver, while these system
        // broadcasts still arrive.
        @Suppress("UnspecifiedRegisterReceiverFlag")
        ContextCompat.registerReceiver(app, timeChangeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        scope.launch {
            // Receives the current gatherings first, then every change.
            gatherings.gatherings.collect(GatheringsCollector(this@AppServices))
        }
        scope.launch {
            // Receives the current running event ids first, then every change.
            packs.runningEventIds.collect(EventsChangedCollector(this@AppServices))
        }

        // Each friends poll updates the server clock and the friends' saved-sets etag.
        friends.onResponse = { festivalId, response ->
            nearbyKeys.clock.update(response.now)
            launchRecorded(scope, _lastError) { markEtagSeen(this, festivalId, response) }
            friendsSavedSync.pollSeen(festivalId, response.friendsSavedSetsEtag)
        }
        // Friends-poll look answers go through the same looking path as upload answers.
        friends.onLooking = ::looking
        // Guest changes run per festival in the app scope, with failures recorded.
        friends.onGuestsChanged = { festivalId ->
            launchRecorded(scope, _lastError) { refreshGathering(this, festivalId) }
        }
        // Event-gone work runs in the app scope, with failures recorded.
        friends.onEventGone = {
            launchRecorded(scope, _lastError) { refreshGatherings(this) }
        }

        // Rewrite the festival listing whenever the festivals, the pack pairs, or the
        // gatherings change. Latest-wins: a newer snapshot cancels the previous rewrite.
        scope.launch {
            // combine emits only after all three sources have a value. collectLatest cancels a
            // running refreshFestivals as soon as a newer snapshot arrives.
            combine(packs.festivals, packs.pairs, gatherings.gatherings)
            { festivals, pairs, gatherings -> festivalEndsFor(this@AppServices, festivals, pairs, gatherings) }
                .collectLatest { waitForNextEnd(this@AppServices, it) }
        }

        // React to changes of the signed-in user or the current festival.
        scope.launch {
            // Pairing the values and applying distinctUntilChanged means meFestivalChanged runs
            // only when the user or the festival is no longer equal to the last pair.
            combine(
                session.me,
                packs.currentFestival
            ) { me, festival -> festivalPairing(me, festival) }
                .distinctUntilChanged()
                .collect(NearbySelectionCollector(this@AppServices))
        }
        // Map tile prefetch follows the foreground state, the current pack's tiles and the
        // prefetch permission.
        scope.launch {
            // The inner distinctUntilChanged ignores pack changes that leave the tiles equal, and
            // the outer one ignores unchanged policies. collectLatest cancels an applyPrefetch
            // still running when the policy changes.
            combine(
                isActive,
                packs.currentPair.map { it?.pack?.map?.tiles }.distinctUntilChanged(),
                mapTiles.prefetchAllowed,
            ) { active, tiles, prefetchAllowed ->
                tilesIfBothFlags(active, tiles, prefetchAllowed)
            }
                .distinctUntilChanged()
                .collectLatest { policy -> prefetchTiles(this@AppServices, policy) }
        }
    }

    /**
     * Shared by refreshAll and the foreground refresh, and cancelled and joined on sign-out.
     */
    private val refreshRun = SharedRun(scope)
    /**
     * Set by each refreshOnce to whether saved-set sync was skipped because the app was in the
     * background, then handed to refreshInFront.
     */
    private val savedSetsSkipped = AtomicBoolean(false)
    /**
     * Passed to refreshInOrder and cleared on sign-out like refreshRun.
     */
    private val eventsRun = SharedRun(scope)
    /**
     * Told to forget its state on sign-out.
     */
    private val traceRestore = TraceRestore(api, trace, disk)

    /** The end of every known event and closed gathering, by id. */
    internal fun festivalEnds(): Map<String, Instant> {
        // End times from the loaded packs, keyed by id and possibly null.
        val packEnds = packs.pairs.value.mapValues { it.value.pack.endsAt }
        // End times for every festival summary, taken from packs.endOf.
        val summaryEnds = packs.festivals.value.associate { it.id to packs.endOf(it) }
        // On a shared id the summary value wins, being on the right of +. Null ends are then
        // dropped, so a summary null also removes an end the pack had. Example: pack 20:00 and
        // summary 21:00 gives 21:00.
        val eventEnds = (packEnds + summaryEnds).mapNotNull { (id, end) -> end?.let { id to it } }.toMap()
        // Only closed gatherings count. The user's own endedAt is preferred over the gathering's.
        val gatheringEnds = gatherings.gatherings.value
            .filter { !it.isOpen }
            .mapNotNull { gathering -> (gathering.me?.endedAt ?: gathering.endedAt)?.let { gathering.id to it } }
        // A gathering end replaces an event end that has the same id.
        return eventEnds + gatheringEnds
    }

    /**
     * Also called with false by clearAfterSignOut.
     */
    fun setOnboardingCompleted(done: Boolean) {
        prefs.edit().putBoolean(KEY_ONBOARDING, done).apply()
        _onboardingCompleted.value = done
    }

    /**
     * Also reset to false on sign-out.
     */
    fun setPhotoStepDone(done: Boolean) {
        prefs.edit().putBoolean(KEY_PHOTO_STEP, done).apply()
        _photoStepDone.value = done
    }

    // MARK: - Launch / foreground lifecycle

    /**
     * First-run tasks: schedules the periodic tracking check, syncs the geofences, starts the
     * own-stats recompute and plans reminders.
     */
    fun launch() {
        // Crash tracking is notified before any other launch work.
        crashTracker.onLaunch()
        // KEEP leaves an already scheduled "tracking-check" in place, so calling launch on every
        // process start does not restart its period. 15 minutes is WorkManager's minimum periodic
        // interval.
        WorkManager.getInstance(app).apply {
            enqueueUniquePeriodicWork(
                "tracking-check",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(TrackingCheckWorker::class.java, 15L, TimeUnit.MINUTES).build(),
            )
        }
        // Geofences are synced here at launch and again in each refreshOnce.
        location.syncGeofences()
        // The stats loop itself only recomputes while isActive is true.
        scope.launch { recomputeMeStats() }
        // Uses the same Launch reason as backgroundWake.
        reminders.plan(PlanReason.Launch)
    }

    /** didBecomeActive equivalent */
    fun didBecomeActive() {
        // Set first, so every isActive gate reached by the steps below already sees the
        // foreground.
        isActive.value = true
        // True only for the first foreground in this process, because hasOpened lives in memory
        // only.
        val coldOpen = !hasOpened
        hasOpened = true
        // elapsedRealtime is monotonic and unaffected by wall-clock changes, so the background
        // duration is not thrown off by the time changes handled in init.
        foregroundStartedMs = SystemClock.elapsedRealtime()
        crashTracker.onForeground()
        // Guards session.start to once per process, however many times the app returns to the
        // foreground.
        if (!sessionStarted) {
            sessionStarted = true
            launchRecorded(scope, _lastError) { session.start() }
        }
        // Recomputes packs on every foreground, not only on the time broadcasts.
        packs.recompute()
        mapTiles.refreshPrefetchPolicy()
        location.setForeground(true)
        photos.refreshAccess()
        telemetry.log("app_open", mapOf("cold" to coldOpen))
        // One device-state sample per foreground.
        telemetry.log("state", Telemetry.deviceStateProps(app, location.authorization.value, location.isPrecise.value))
        // Sends the queued app_open and state events just logged.
        telemetry.sendAsync()
        // Refreshed on each foreground, because the nearby UI gates on this availability.
        nearbyAvailability.refresh()
        // Drop advertising keys for events that have ended.
        nearbyKeys.deleteEnded(festivalEnds(), nearbyKeys.clock.now())
        // Only a completed profile polls friends and fetches advertising keys.
        if (session.isProfileComplete.value) {
            // Polling starts only here and in profileBecameComplete, and stops in
            // didEnterBackground.
            friends.startPolling()
            launchRecorded(scope, _lastError) { nearbyKeys.refresh() }
        }
        // Profile completeness is checked again inside the launched block, so the value read is
        // the one current when the work runs.
        launchRecorded(scope, _lastError) {
            if (!session.isProfileComplete.value) return@launchRecorded
            val run = refreshRun
            val skipped = savedSetsSkipped
            // refreshAfterFront is passed as the continuation after the shared refresh, together
            // with the skipped flag and a live foreground check.
            refreshInFront(run, ::refreshOnce, skipped, { isActive.value }, { AppServicesBecomeActiveParts(this)() })
        }
        // Paired with updates.background in didEnterBackground.
        updates.foreground()
    }

    /** willResignActive equivalent */
    fun didEnterBackground() {
        // Cleared first, so foreground-only gates stop before the rest of the teardown.
        isActive.value = false
        // Example: a foreground start of 10_000 ms and a now of 73_500 ms give 63 seconds, since
        // integer division truncates. 0 when no foreground has started in this process.
        val seconds = if (foregroundStartedMs > 0L) {
            ((SystemClock.elapsedRealtime() - foregroundStartedMs) / 1000L).coerceAtLeast(0L)
        } else {
            // No foreground span recorded, so the duration is reported as zero.
            0L
        }
        // Logs the foreground span just measured, in whole seconds.
        telemetry.log("app_background", mapOf("seconds" to seconds))
        crashTracker.onBackground()
        // Background sending, as opposed to sendAsync in didBecomeActive.
        telemetry.sendInBackground()
        updates.background()
        // Tells the location service the app has left the foreground.
        location.setForeground(false)
        // Friend statuses refresh when the app comes back.
        friends.stopPolling()
        // Hand the current pack's tiles to the background prefetch.
        val pair = packs.currentPair.value
        // Checks for tiles now, but the IO coroutine reads currentPair again, so it passes
        // whatever tiles are current when it runs, possibly null.
        if (pair?.pack?.map?.tiles != null) {
            scope.launch(Dispatchers.IO) {
                mapTiles.enqueueBackgroundPrefetchIfNeeded(packs.currentPair.value?.pack?.map?.tiles)
            }
        }
    }

    /**
     * Process-lifetime flag read by didBecomeActive to detect a cold open.
     */
    private var hasOpened = false

    /** When the current foreground span started, in elapsed-realtime milliseconds. */
    private var foregroundStartedMs: Long = 0

    /** The session starts at most once per process. */
    private var sessionStarted = false

    // MARK: - Wiring helpers

    /** Records a look and hands its deadline to the location service. */
    fun looking(placeId: String, sentMs: Long, expiresAt: Instant?, serverNow: Instant) {
        // The location service gets a lambda rather than a value, so "until" is computed against
        // elapsedRealtime each time the lambda is invoked.
        lookedFor.apply(placeId, sentMs, expiresAt, serverNow)
        location.lookedFor { lookedFor.until(SystemClock.elapsedRealtime()) }
    }

    // MARK: - Per-event refresh

    /** Refresh the event's pack after an upload answer, off the main thread. */
    fun refreshAfterUpload(festivalId: String, answer: EventsUploadResponse) {
        // Runs on IO. packs and log are read into locals before calling refreshIfBehind.
        scope.launch(Dispatchers.IO) {
            val packs = packs
            val log = location.log
            refreshIfBehind(packs, log, festivalId, answer)
        }
    }

    /** Runs the shared refresh and waits for it to finish. */
    suspend fun refreshAll() {
        // Does nothing until the profile is complete. It goes through the same refreshRun as the
        // foreground refresh, then awaits it.
        if (!session.isProfileComplete.value) return
        refreshRun.start { refreshOnce() }.await()
    }

    /**
     * The full refresh: the event-independent parts first, then the gatherings, each part
     * recording its own failure.
     */
    internal suspend fun refreshOnce() {
        // Two ordered blocks: event-independent work, then gatherings. part and failures come from
        // refreshInOrder's block receiver, and the last lambda logs every collected failure.
        refreshInOrder(
            {
                // Pending uploads are flushed before the packs refresh in this block.
                uploader.flushAll()
                part { packs.refresh() }
                // Saved sets only sync while the app is in the foreground.
                savedSetsSkipped.set(!isActive.value)
                // The skipped flag is stored before this check, so refreshInFront can tell the
                // sync was left out.
                if (isActive.value) {
                    part { savedSetsSync.sync() }
                    part { friendsSavedSync.sync() }
                }
                // Runs after packs.refresh, so geofences follow the refreshed packs.
                location.syncGeofences()
                part { groups.refresh() }
                part { friendships.refresh() }
                part { peopleLevels.refresh() }
                // Restores trace data for the current user across all festival summaries, with any
                // failures added to failures.
                traceRestore.restore(session.me.value?.id, packs.festivals.value, packs::startOf, Instant.now(), failures)
                // Past events with recorded trace events get their own refresh.
                val events = trace.events.value
                // The current festival is skipped in both loops; only other events are refreshed
                // here.
                val currentId = packs.currentFestival.value?.id
                for (summary in packs.festivals.value) {
                    if (summary.id == currentId) continue
                    // Example: festival B with three recorded trace events is refreshed, while
                    // festival C with none is skipped.
                    if (events[summary.id].orEmpty().isNotEmpty()) {
                        part { packs.refresh(summary.id, summary.packRev, summary.scheduleRev) }
                    }
                }
            },
            {
                // Refreshed first, so the list read next is up to date.
                part { gatherings.refresh() }
                val list = gatherings.gatherings.value
                // Gatherings are turned into festival rows so the same restore call handles them.
                traceRestore.restore(session.me.value?.id, list.map { it.row() }, packs::startOf, Instant.now(), failures)
                // Open gatherings, and closed ones with recorded trace events, get their own refresh.
                val events = trace.events.value
                val currentId = packs.currentFestival.value?.id
                for (gathering in list) {
                    if (gathering.id == currentId) continue
                    // Open gatherings are always refreshed; closed ones only when trace events
                    // were recorded for them.
                    if (!gathering.isOpen && events[gathering.id].orEmpty().isEmpty()) continue
                    part { refreshPacks(gathering) }
                }
            },
            eventsRun,
            { failures -> failures.forEach { Log.e("AppServices", "Event refresh failed", it) } },
        )
    }

    /** Minimal festival row for a gathering. */
    internal fun Gathering.row(): FestivalSummary =
        FestivalSummary(
            id = id,
            name = name,
            startsAt = startsAt,
            endsAt = endsAt,
            timeZone = timeZone,
            center = center,
            radiusM = radiusM,
            packRev = packRev,
            scheduleRev = scheduleRev,
        )

    /**
     * A non-UI wake (region event): recompute the packs, plan reminders, flush uploads and
     * poll friends. Does nothing before the profile is complete.
     */
    suspend fun backgroundWake() {
        // Region wakes can arrive before setup is done; nothing runs until the profile is
        // complete.
        if (!session.isProfileComplete.value) return
        packs.recompute()
        reminders.plan(PlanReason.Launch)
        // Flush and poll share one recorded block: a throw from flushAll skips the poll and lands
        // in lastError.
        record {
            uploader.flushAll()
            friends.poll()
        }
    }

    /** Retries push registration when one is pending. */
    suspend fun retryPendingRegistration() {
        // retryRegistration decides from the persisted pending flag and profile completeness;
        // push.register runs only when it returns true.
        if (PushService.retryRegistration(prefs.getBoolean(KEY_PUSH_PENDING, false), session.isProfileComplete.value)) push.register()
    }

    /** Joins a pending invite, refreshes everything and then registers for push. */
    private suspend fun profileBecameComplete() {
        // Polling starts only when the profile completes while the app is in the foreground.
        if (isActive.value) friends.startPolling()
        // Order: join any pending invite, refresh everything, then register for push. A throw at
        // any step skips the later ones and is recorded.
        record {
            groups.joinPendingInvite()
            refreshAll()
            push.register()
        }
    }

    /**
     * Shared refreshes are cancelled and joined first, so no refresh still running writes into
     * stores after they are reset below.
     */
    private suspend fun clearAfterSignOut() {
        refreshRun.clear()?.cancelAndJoin()
        eventsRun.clear()?.cancelAndJoin()
        friends.stopPolling()
        friends.reset()
        savedSets.reset()
        friendsSaved.reset()
        reminders.reset()
        lookSessions.reset()
        lookedFor.clear()
        location.reset()
        // Advertising key material belongs to the account that fetched it.
        nearbyKeys.reset()
        // Clears photo items held only in memory, which otherwise would carry over to the next
        // account.
        photoItems = emptyMap()
        _meStats.value = emptyMap()
        // A pending push registration from the old account is not retried for the next one.
        prefs.edit().remove(KEY_PUSH_PENDING).apply()
        // The next account goes through setup again.
        setOnboardingCompleted(false)
        setPhotoStepDone(false)
        // Forgets trace-restore state so the next account restores its own.
        traceRestore.forget()
        sharingNotice.reset()
        push.signedOut()
        // These resets run in order inside one recorded block; a throw stops the block at that
        // step and is stored in lastError.
        record {
            groups.reset()
            friendships.reset()
            peopleLevels.reset()
            gatherings.reset()
            packs.reset()
            mapTiles.reset()
            trace.reset()
            uploader.reset()
            // Telemetry work tagged "mirage-telemetry" is cancelled before the telemetry queue
            // itself is reset.
            WorkManager.getInstance(app).cancelAllWorkByTag("mirage-telemetry")
            telemetry.reset()
            photos.reset()
        }
    }

    /** Recomputes own stats per event while the app is in the foreground. */
    private suspend fun recomputeMeStats() {
        // Fed the foreground flag, pack pairs, trace events, photo revision and the 30-second
        // interval; the lambda receives whether photos must be rescanned.
        recomputeWhileForeground(
            isActive,
            packs.pairs,
            trace.events,
            photos.revision,
            ME_STATS_INTERVAL,
        ) { pairs, events, rescanPhotos ->
            record {
                // Photos are rescanned only when flagged; otherwise the previous photoItems are
                // reused.
                if (rescanPhotos) photoItems = pairs.mapValues { (_, pair) -> photos.items(pair.pack.startsAt, pair.pack.endsAt ?: Instant.now()) }
                // One result per pack pair. Festivals without trace events or photos get empty
                // lists rather than being skipped.
                _meStats.value = pairs.mapValues { (festivalId, pair) ->
                    meResult(festivalId, pair, events[festivalId].orEmpty(), photoItems[festivalId].orEmpty())
                }
            }
        }
    }

    /** Computes visits, watched sets, stats and photo matches for one event, storing the matches. */
    internal fun meResult(
        festivalId: String,
        pair: PackPair,
        events: List<TraceEvent>,
        items: List<PhotoItem>,
    ): MeResult {
        // Each step feeds the next: visits come from events and zones, watched sets from visits,
        // stats from all three, then photo matches.
        val pack = pair.pack
        val visits = Visits.visits(events, pack.zones)
        val sets = SetsWatched.compute(visits, pair.schedule.sets, pack.stages, pack.days)
        val stats = Stats.compute(
            events, visits, sets,
            pack.stages, pack.days,
            pack.boundary, pack.timeZone,
        )
        val matches = PhotoMatching.match(items, events, pack, pair.schedule)
        // Side effect: matches are stored per festival while the result is computed.
        photos.store(matches, festivalId)
        return MeResult(visits, sets, stats, matches)
    }

    /** Runs the work, recording a failure as the last error. */
    private suspend fun record(work: suspend () -> Unit) = recordFailure(_lastError, work)

    /** Friendship-only reconciliation. */
    suspend fun refreshFriendshipsRecorded() {
        // Refreshes friendships only; a failure is stored in lastError, not thrown.
        record { friendships.refresh() }
    }

    /** Groups, friendships and people-level reconciliation. */
    suspend fun refreshRosterRecorded() {
        // Sequential in one recorded block: a failing groups refresh skips the other two.
        record {
            groups.refresh()
            friendships.refresh()
            peopleLevels.refresh()
        }
    }

    /** Blocks a user in the app scope and waits for it to finish. */
    suspend fun block(userId: String) {
        // Runs in the app scope, so cancelling the caller cancels only the await, not the block
        // already started.
        scope.async { AppServicesBlockScope(userId, this@AppServices)(this) }.await()
    }

    /**
     * Preference keys for the flags above; changing a string orphans values already stored under
     * the old key.
     */
    private companion object {
        private const val KEY_ONBOARDING = "mirage.onboardingCompleted"
        private const val KEY_NEARBY_ASKED = "mirage.nearbyAsked"
        private const val KEY_NOTIFICATIONS_ASKED = "mirage.notificationsAsked"
        private const val KEY_TRACE_LIVE = "mirage.traceLive"
        private const val KEY_TRACE_ENDED = "mirage.traceEnded"
        private const val KEY_PHOTO_STEP = "mirage.photoStepDone"
        private const val KEY_PUSH_PENDING = "mirage.pushRegistrationPending"
        private const val KEY_MAP_LEGEND_EXPANDED = "mirage.mapLegendExpanded"
        private const val KEY_MAP_HIDDEN_CATEGORIES = "mirage.mapHiddenCategories"
        private const val KEY_LOCATION_FIX_SHOWN = "mirage.locationFixShown"

        /**
         * Passed as the interval to recomputeWhileForeground in recomputeMeStats.
         */
        val ME_STATS_INTERVAL = 30.seconds
    }
}

/*
 * Helpers for background work: a recompute loop gated on foreground state, two refresh sequencers
 * built on SharedRun, and wrappers that store crashes of launched work in a shared error flow,
 * with launchRecorded built on recordFailure.
 */
/**
 * Reading this with no provider runs the default lambda, which throws; being static, a new
 * provided value recomposes the whole subtree under the provider.
 */
val LocalAppServices = staticCompositionLocalOf<AppServices> {
    error("AppServices is not provided")
}

/**
 * While [foreground] is true, recomputes for the latest pair and photo revision: each conflated
 * [trace] value goes to [compute] together with whether the revision changed since the last scan,
 * then [interval] is waited. Leaving the foreground cancels the running cycle.
 */
internal suspend fun <P, T> recomputeWhileForeground(
    foreground: Flow<Boolean>,
    pairs: Flow<P>,
    trace: Flow<T>,
    photoRevision: Flow<Int>,
    interval: Duration,
    compute: suspend (P, T, Boolean) -> Unit,
) {
    // distinctUntilChanged keeps a repeated true from restarting the cycle and resetting
    // scannedRevision, and collectLatest cancels the running cycle once false arrives.
    foreground
        .distinctUntilChanged()
        .collectLatest { inForeground ->
            if (!inForeground) return@collectLatest
            // Revision last handed to compute; null until the first scan of this foreground spell.
            var scannedRevision: Int? = null
            // Pairs last handed to compute; a change of pairs also needs a new scan.
            var scannedPairs: P? = null
            // A new pair or revision cancels the trace collection below and starts it again.
            combine(pairs, photoRevision) { p, revision -> p to revision }
                .collectLatest { (p, revision) ->
                    trace.conflate().collect { t ->
                        compute(p, t, scannedRevision == null || revision != scannedRevision || p != scannedPairs)
                        scannedRevision = revision
                        scannedPairs = p
                        // Trace values that arrive during the delay are conflated, so only the
                        // newest one is computed next.
                        delay(interval)
                    }
                }
        }
}

/**
 * [refresh] runs in [refreshRun]'s scope and the caller joins its completion. If [inFront] then
 * holds and a tick was [skipped], [savedSets] runs before the result is awaited.
 */
internal suspend fun refreshInFront(
    refreshRun: SharedRun,
    refresh: suspend () -> Unit,
    skipped: AtomicBoolean,
    inFront: () -> Boolean,
    savedSets: suspend () -> Unit,
) {
    val deferred = refreshRun.start(refresh)
    // Joining first lets the check below run after refresh ends, even when refresh failed.
    deferred.join()
    // compareAndSet clears the flag, so one skipped tick triggers savedSets at most once.
    if (inFront() && skipped.compareAndSet(true, false)) savedSets()
    // await rethrows any failure of refresh, but only after savedSets has run.
    deferred.await()
}

/**
 * [festival] runs, and then [events] are started in [eventsRun] with their own parts, whose
 * failures are reported to [onEventFailures]. The first failure recorded by the festival is
 * rethrown on the caller.
 */
internal suspend fun refreshInOrder(
    festival: suspend RefreshParts.() -> Unit,
    events: suspend RefreshParts.() -> Unit,
    eventsRun: SharedRun,
    onEventFailures: (List<Throwable>) -> Unit,
) {
    val parts = RefreshParts()
    festival(parts)
    // Events are started and not awaited, and festival failures recorded in parts do not stop them
    // from starting.
    eventsRun.start {
        val eventParts = RefreshParts()
        events(eventParts)
        onEventFailures(eventParts.failures)
    }
    parts.failures.firstOrNull()?.let { throw it }
}

/**
 * Runs [work] and surfaces the last crash in [lastError] (cleared on the next success).
 * Cancellation propagates.
 */
internal suspend fun recordFailure(lastError: MutableStateFlow<Throwable?>, work: suspend () -> Unit) {
    try {
        work()
        lastError.value = null
    } catch (e: CancellationException) {
        // Rethrowing keeps cancellation from being stored as an error.
        throw e
    } catch (e: Throwable) {
        Log.e("AppServices", "Wiring work failed", e)
        lastError.value = e
    }
}

/** [launch] whose crash is reported via [recordFailure] instead of dying as a bare child job. */
internal fun launchRecorded(
    scope: CoroutineScope,
    lastError: MutableStateFlow<Throwable?>,
    work: suspend () -> Unit,
): Job = scope.launch { recordFailure(lastError, work) }
