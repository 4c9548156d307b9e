/*
 * The app's location tracking: LocationService below, and the pure policy functions it runs on.
 * LocationService asks the platform for fixes at the interval the policy picks, routes each fix
 * to the running events' grounds trackers, records and queues their trace events, keeps the
 * geofences and the inside state, and starts or stops the foreground service.
 *
 * Pure policy functions for location tracking, with no shared state, so every input arrives as a
 * parameter. They decide when the foreground service starts or stops, how often to ask for fixes,
 * and which circles to register as geofences within a shared cap. They also decide which geofence
 * ids a fix counts as entering. Geofence ids carry a prefix that groundOf later strips to recover
 * the ground id.
 */
package com.prirator.mirage.location

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.LocationSample
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.data.GatheringStore
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.map.HeadingReading
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Festival ids look like "festival:f1", gathering ids like "gathering:g1:3", with the area
 * revision last.
 */
const val FESTIVAL_GEOFENCE = "festival:"
const val GATHERING_GEOFENCE = "gathering:"
/**
 * Festival and gathering fences share this single cap.
 */
const val MAX_GEOFENCES = 100

fun Authorization.permissionField(): String = when (this) {
    Authorization.Always -> "always"
    Authorization.WhenInUse -> "while_using"
    Authorization.Denied, Authorization.NotDetermined -> "denied"
}

fun geofencingAllowed(authorization: Authorization, precise: Boolean): Boolean =
    authorization == Authorization.Always && precise

/**
 * Start only while in the background, not yet wanted and allowed to start; Stop when back in the
 * foreground while still wanted.
 */
fun serviceAction(background: Boolean, wanted: Boolean, mayStart: Boolean): ServiceAction = when {
    background && !wanted && mayStart -> ServiceAction.Start
    !background && wanted -> ServiceAction.Stop
    else -> ServiceAction.None
}

/** Milliseconds between location requests, or null when none should be made. */
fun requestInterval(
    allowed: Boolean,
    background: Boolean,
    foreground: Boolean,
    anyRunning: Boolean,
    ownScreen: Boolean,
    positionScreen: Boolean,
    still: Boolean,
    lookedFor: Boolean = false,
): Long? {
    // Traces: foreground on its own screen gives 1000; background and still gives 240000;
    // foreground off both screens with something running and moving gives 5000.
    if (!allowed) return null
    if (!background && !(foreground && (anyRunning || positionScreen))) return null
    if (foreground && (ownScreen || positionScreen)) return 1000L
    if (lookedFor) return 5000L
    if (still) return 240_000L
    return 5000L
}

/** Drops entries from [since] that are no longer trackable, records [now] for new ones, and returns the
 *  ids that were newly recorded. */
fun openWindows(since: MutableMap<String, Instant>, trackable: Set<String>, now: Instant): Set<String> {
    since.keys.retainAll(trackable)
    // putIfAbsent returns null only for new keys, so existing instants are kept; since {a} with
    // trackable {a,b} adds b=now and returns {b}.
    return trackable.filter { since.putIfAbsent(it, now) == null }.toSet()
}

/** Geofences for festivals running at [now], plus as many gathering geofences as slots remain. */
fun wantedGeofences(
    festivals: List<FestivalSummary>,
    startOf: (FestivalSummary) -> Instant,
    endOf: (FestivalSummary) -> Instant?,
    trackable: List<Gathering>,
    now: Instant,
    from: Coordinate? = null,
): Map<String, WakeCircle> {
    val festivalFences = festivals.mapNotNull { festival ->
        val end = endOf(festival)
        // The window is half-open, start inclusive and end exclusive; a null end means it never
        // closes.
        if (startOf(festival) <= now && (end == null || now < end)) {
            "$FESTIVAL_GEOFENCE${festival.id}" to WakeCircle(festival.id, festival.center, festival.radiusM, end)
        } else {
            null
        }
    }.toMap()
    // Slots are counted from festivals not yet ended, including future ones that get no fence now.
    // With 3 such festivals, 97 gatherings remain, picked by earliest start, then distance to from
    // (infinite when from is null), then id.
    return festivalFences + gatheringGeofences(trackable, from, gatheringSlots(festivals, endOf, now))
}

/** Geofence slots left after every festival that hasn't ended. */
fun gatheringSlots(festivals: List<FestivalSummary>, endOf: (FestivalSummary) -> Instant?, now: Instant): Int {
    val notEnded = festivals.count { festival ->
        val end = endOf(festival)
        end == null || now < end
    }
    return (MAX_GEOFENCES - notEnded).coerceAtLeast(0)
}

/** Up to [slots] gathering geofences: earliest start first, then nearest to [from], then by id. */
fun gatheringGeofences(trackable: List<Gathering>, from: Coordinate?, slots: Int): Map<String, WakeCircle> =
    trackable.sortedWith(
        compareBy<Gathering> { it.startsAt }
            .thenBy { gathering ->
                if (from != null) Geometry.distance(from, gathering.center) else Double.POSITIVE_INFINITY
            }
            .thenBy { it.id }
    ).take(slots).associate { gathering ->
        "$GATHERING_GEOFENCE${gathering.id}:${gathering.areaRev}" to WakeCircle(
            gathering.id,
            gathering.center,
            gathering.radiusM,
            if (gathering.alwaysOn) null else gathering.endsAt,
        )
    }

/** The festival or gathering id a geofence id stands for, or null for an unknown prefix. */
fun groundOf(geofenceId: String): String? = when {
    geofenceId.startsWith(FESTIVAL_GEOFENCE) -> geofenceId.removePrefix(FESTIVAL_GEOFENCE)
    // "gathering:g1:3" yields "g1", dropping the area revision.
    geofenceId.startsWith(GATHERING_GEOFENCE) ->
        geofenceId.removePrefix(GATHERING_GEOFENCE).substringBefore(':')
    else -> null
}

/** Geofences the fix lies fully inside, accuracy included; none unless the fix is fresh and visible. */
fun groundsEntered(
    fix: Coordinate,
    fresh: Boolean,
    visible: Boolean,
    live: Map<String, WakeCircle>,
    accuracyM: Double = 0.0,
): Set<String> {
    if (!(fresh && visible)) return emptySet()
    // The whole accuracy disc must fit: distance 80 plus accuracy 30 gives 110, which exceeds
    // radius 100, so that fence is not entered.
    return live.filterValues { circle -> Geometry.distance(fix, circle.center) + accuracyM <= circle.radiusM }.keys
}

/**
 * Only adds ids; nothing here removes one from inside.
 */
fun insideAfterFix(
    inside: Set<String>,
    fix: Coordinate,
    fresh: Boolean,
    visible: Boolean,
    live: Map<String, WakeCircle>,
    accuracyM: Double = 0.0,
): Set<String> = inside + groundsEntered(fix, fresh, visible, live, accuracyM)

/**
 * A fix at exactly askedNs counts, but one at exactly lastExitNs does not.
 */
fun isFreshFix(fixNs: Long, askedNs: Long, lastExitNs: Long): Boolean = fixNs >= askedNs && fixNs > lastExitNs

/**
 * Location for the whole app: authorization, the latest fix, the grounds and zone it falls in,
 * the heading while a screen shows it, the trace events recorded for the running events, the
 * geofences that wake the app near them and the foreground service that keeps tracking in the
 * background while the user is inside.
 */
class LocationService(
    context: Context,
    private val packs: PackStore,
    private val trace: TraceStore,
    private val uploader: EventUploader,
    private val gatherings: GatheringStore,
    geofencing: PlayServicesGeofencing = PlayServicesGeofences(context.applicationContext),
) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** Geofences keeps its registered and inside sets here too. */
    private val prefs = app.getSharedPreferences("com.prirator.mirage.location", Context.MODE_PRIVATE)

    val log = LocationLog(File(app.filesDir, "location/log.txt"))
    @Volatile var onLocationError: ((String) -> Unit)? = null
    @Volatile var onRegionEvent: (suspend () -> Unit)? = null

    private val _authorization = MutableStateFlow(Authorization.of(app, prefs.getBoolean(KEY_ASKED, false)))
    val authorization: StateFlow<Authorization> = _authorization
    private val _isPrecise = MutableStateFlow(Authorization.precise(app))
    val isPrecise: StateFlow<Boolean> = _isPrecise
    private val _coordinate = MutableStateFlow<Coordinate?>(null)
    val coordinate: StateFlow<Coordinate?> = _coordinate
    private val _isOnGrounds = MutableStateFlow(false)
    val isOnGrounds: StateFlow<Boolean> = _isOnGrounds
    private val _zone = MutableStateFlow<Zone?>(null)
    val zone: StateFlow<Zone?> = _zone
    /** Ids of the running festivals and gatherings whose grounds hold the latest fix. */
    private val _insideGrounds = MutableStateFlow<Set<String>>(emptySet())
    val insideGrounds: StateFlow<Set<String>> = _insideGrounds
    /** Compass heading in degrees, for the direction screens. */
    private val _heading = MutableStateFlow<Double?>(null)
    val heading: StateFlow<Double?> = _heading
    private val _mapHeading = MutableStateFlow<HeadingReading?>(null)
    val mapHeading: StateFlow<HeadingReading?> = _mapHeading

    private val router = GroundsRouter()
    private val since = mutableMapOf<String, Instant>()
    private var regions = loadRegions()
    private var serviceState = ServiceState()
    private var foreground = false
    private var visible = false
    private var ownScreens = 0
    private var positionScreens = 0
    private var lookedForUntil: () -> Long? = { null }
    private var requestedMs: Long? = null
    private var askedNs = 0L
    private var lastExitNs = 0L

    private val locationManager = app.getSystemService(LocationManager::class.java)!!
    private val listener = LocationListener { fix(it) }

    private val geofences = Geofences(
        prefs,
        geofencing,
        { packs.festivals.value },
        { it.startsAt },
        packs::endOf,
        gatherings::trackable,
        { _coordinate.value },
        { geofencingAllowed(_authorization.value, _isPrecise.value) },
        { updateTracking(false) },
        { tag, error ->
            log.add("$tag: ${error?.message}")
            Log.w(TAG, tag, error)
        },
        Instant::now,
        { syncGeofences() },
        scope,
    )

    private val sensors = app.getSystemService(SensorManager::class.java)
    private var sensorListener: SensorEventListener? = null
    private val headingSession = HeadingSession(
        start = ::startHeading,
        stop = { sensorListener?.let { sensors?.unregisterListener(it) }; sensorListener = null },
        publish = { scalar, reading ->
            _heading.value = scalar
            _mapHeading.value = reading
        },
    )

    init {
        // A change in the running events releases the held exits of events that stopped and
        // replays the latest fix against the ones that run now.
        scope.launch { packs.runningEventIds.drop(1).collect { eventsChanged() } }
        scope.launch { packs.pairs.drop(1).collect { packsChanged() } }
    }

    /** Re-reads the permissions after the user answered a prompt. */
    fun refreshAuthorization() {
        prefs.edit().putBoolean(KEY_ASKED, true).apply()
        readAuthorization()
    }

    fun activityVisible(shown: Boolean) {
        visible = shown
        headingSession.sync(visible && ownScreens > 0)
        updateRequests()
    }

    fun setForeground(inFront: Boolean) {
        foreground = inFront
        readAuthorization()
        // Leaving the foreground is the last moment the service may still be started.
        updateTracking(mayStart = !inFront)
    }

    /** A screen showing the user's own position and heading came or went. */
    fun ownScreenShown(shown: Boolean) {
        ownScreens = (ownScreens + if (shown) 1 else -1).coerceAtLeast(0)
        headingSession.sync(visible && ownScreens > 0)
        updateRequests()
    }

    /** A screen placing something by the user's position came or went. */
    fun positionScreenShown(shown: Boolean) {
        positionScreens = (positionScreens + if (shown) 1 else -1).coerceAtLeast(0)
        updateRequests()
    }

    /** [until] gives the elapsed-realtime end of the latest look for this user, or null. */
    fun lookedFor(until: () -> Long?) {
        lookedForUntil = until
        updateRequests()
    }

    fun syncGeofences() {
        geofences.sync()
    }

    /** Repairs tracking after a delivery from [source] (see [RepairSource]); safe from any thread. */
    fun ensureTracking(source: String) {
        scope.launch {
            log.add("ensure tracking ($source)")
            readAuthorization()
            if (repairFlushes(source)) scope.launch(Dispatchers.IO) { uploader.flushAll() }
            // Play Services forgets every geofence on reboot, reinstall and its own errors.
            val readd = source == RepairSource.BOOT || source == RepairSource.PACKAGE_REPLACED
            geofences.sync(readd)
            updateTracking(repairMayStart(source))
        }
    }

    fun eventsChanged() {
        val running = packs.runningEventIds.value
        router.releaseHeld(running, ::record)
        openWindows(since, running, Instant.now())
        packsChanged()
    }

    fun packsChanged() {
        router.recheck(trackedPacks(), ::lastEvent, since, ::record)?.let(::publish)
        updateTracking(false)
    }

    /** A geofence transition from Play Services. */
    suspend fun regionChanged(ids: List<String>, inside: Boolean) {
        log.add("${if (inside) "enter" else "exit"} ${ids.joinToString()}")
        val nowMs = System.currentTimeMillis()
        regions = if (inside) {
            regions.enter(ids.toSet())
        } else {
            lastExitNs = SystemClock.elapsedRealtimeNanos()
            regions.exit(ids.toSet(), serviceState.wanted, nowMs)
        }
        saveRegions()
        ensureTracking(RepairSource.GEOFENCE)
        onRegionEvent?.invoke()
    }

    fun geofenceError(code: Int) {
        log.add("geofence error $code")
        onLocationError?.invoke("geofence_$code")
        geofences.forgetRegistered()
        ensureTracking(RepairSource.GEOFENCE_ERROR)
    }

    // ── The foreground service reports here ──

    /** Whether a system restart of the killed service is still wanted. */
    fun restarted(): Boolean {
        val wanted = backgroundWanted()
        if (wanted) serviceState = serviceState.adopted()
        log.add("service restart ${if (wanted) "kept" else "dropped"}")
        return wanted
    }

    fun runningNotice(): String {
        val inside = _insideGrounds.value.ifEmpty { regions.inside.mapNotNull(::groundOf).toSet() }
        val names = (packs.festivals.value + packs.gatherings.value).filter { it.id in inside }.map { it.name }.distinct()
        return if (names.isEmpty()) "Sharing your location on the grounds" else "Sharing your location at ${names.joinToString()}"
    }

    fun serviceStarted(service: Service, startId: Int) {
        serviceState = serviceState.started()
        log.add("service started $startId")
        if (!serviceState.wanted) service.stopSelf(startId)
        updateRequests()
    }

    fun promotionFailed(error: RuntimeException) {
        serviceState = serviceState.promotionFailed()
        log.add("service promotion failed: ${error.message}")
        onLocationError?.invoke("service_promotion")
    }

    fun restartRefused(error: RuntimeException) {
        serviceState = serviceState.promotionFailed()
        log.add("service restart refused: ${error.message}")
    }

    fun serviceDestroyed(service: Service) {
        serviceState = serviceState.destroyed()
        log.add("service destroyed")
        ensureTracking(RepairSource.SERVICE_DESTROYED)
    }

    /** Forgets everything the signed-out account had: geofences, inside state, trackers, the service. */
    fun reset() {
        geofences.clearAll()
        regions = Regions(emptySet())
        router.reset()
        since.clear()
        if (serviceState.wanted) stopService()
        _coordinate.value = null
        _insideGrounds.value = emptySet()
        _isOnGrounds.value = false
        _zone.value = null
        updateRequests()
    }

    // ── Internals ──

    private fun readAuthorization() {
        val before = geofencingAllowed(_authorization.value, _isPrecise.value)
        _authorization.value = Authorization.of(app, prefs.getBoolean(KEY_ASKED, false))
        _isPrecise.value = Authorization.precise(app)
        if (before != geofencingAllowed(_authorization.value, _isPrecise.value)) syncGeofences()
        updateRequests()
    }

    private fun trackedPacks(): Map<String, Pack> {
        val running = packs.runningEventIds.value
        return packs.pairs.value.filterKeys { it in running }.mapValues { it.value.pack }
    }

    private fun lastEvent(id: String): TraceEvent? = trace.events(id).lastOrNull()

    /** Circles of the festivals and trackable gatherings, keyed by geofence id. */
    private fun liveCircles(now: Instant): Map<String, WakeCircle> {
        val running = packs.runningEventIds.value
        return exitCircles(packs.festivals.value, geofences.gatheringGeofences(now)).filterValues { it.groundId in running }
    }

    private fun backgroundWanted(): Boolean =
        backgroundWanted(regions.inside, liveCircles(Instant.now()).keys, _authorization.value == Authorization.Always, _isPrecise.value)

    private fun updateTracking(mayStart: Boolean) {
        val wanted = backgroundWanted()
        val action = if (serviceState.wanted && !wanted) ServiceAction.Stop else serviceAction(!foreground, serviceState.wanted, wanted && mayStart)
        when (action) {
            ServiceAction.Start -> startService()
            ServiceAction.Stop -> stopService()
            ServiceAction.None -> Unit
        }
        updateRequests()
    }

    private fun startService() {
        serviceState = serviceState.startSent()
        log.add("service start")
        try {
            ContextCompat.startForegroundService(app, Intent(app, LocationForegroundService::class.java))
        } catch (error: IllegalStateException) {
            // Android refuses background starts outside its exemptions.
            promotionFailed(error)
        } catch (error: SecurityException) {
            promotionFailed(error)
        }
    }

    private fun stopService() {
        serviceState = serviceState.unwanted()
        log.add("service stop")
        app.stopService(Intent(app, LocationForegroundService::class.java))
    }

    private fun updateRequests() {
        val auth = _authorization.value
        val allowed = auth == Authorization.WhenInUse || auth == Authorization.Always
        val lookedFor = lookedForUntil()?.let { it > SystemClock.elapsedRealtime() } == true
        val interval = requestInterval(
            allowed = allowed,
            background = !visible && serviceState.wanted,
            foreground = visible,
            anyRunning = packs.runningEventIds.value.isNotEmpty(),
            ownScreen = ownScreens > 0,
            positionScreen = positionScreens > 0,
            still = false,
            lookedFor = lookedFor,
        )
        if (interval == requestedMs) return
        locationManager.removeUpdates(listener)
        requestedMs = interval
        if (interval == null) return
        try {
            val provider = if (LocationManager.GPS_PROVIDER in locationManager.allProviders) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
            askedNs = SystemClock.elapsedRealtimeNanos()
            locationManager.requestLocationUpdates(provider, interval, 0f, listener, Looper.getMainLooper())
        } catch (error: SecurityException) {
            requestedMs = null
            log.add("location request refused: ${error.message}")
            onLocationError?.invoke("permission")
        } catch (error: IllegalArgumentException) {
            requestedMs = null
            log.add("no location provider: ${error.message}")
            onLocationError?.invoke("provider")
        }
    }

    private fun fix(location: Location) {
        val point = Coordinate(location.latitude, location.longitude)
        val accuracy = location.accuracy.toDouble()
        val at = Instant.ofEpochMilli(location.time)
        _coordinate.value = point
        val fresh = isFreshFix(location.elapsedRealtimeNanos, askedNs, lastExitNs)
        // The inside state of the wake circles follows the fix: entries, cancelled and confirmed exits.
        val nowMs = System.currentTimeMillis()
        val circles = liveCircles(Instant.now())
        var next = regions.cancel(regions.cancelledByFix(point, accuracy, nowMs, circles))
        next = next.enter(groundsEntered(point, fresh, visible || serviceState.wanted, circles, accuracy) - next.inside)
        val left = regionsLeft(point, accuracy, fresh, circles.filterKeys { it in next.inside })
        if (left.isNotEmpty()) next = next.outsideFix(left, nowMs)
        next = next.confirm(next.expired(nowMs))
        if (next != regions) {
            regions = next
            saveRegions()
        }
        val sample = LocationSample(point, accuracy, at, !_isPrecise.value)
        val recorded = mutableListOf<Pair<TraceEvent, String>>()
        val result = router.record(sample, trackedPacks(), ::lastEvent, false, since, lookedForUntil() != null) { event, id ->
            recorded += event to id
        }
        for ((event, id) in recorded) record(event, id, result.urgent)
        for ((id, check) in result.exits) log.add("exit $id ${check.decision} after ${check.sinceFirstS}s")
        publish(result)
        updateTracking(false)
    }

    private fun publish(result: GroundsRouter.Result) {
        _insideGrounds.value = result.inside
        _isOnGrounds.value = result.isOnGrounds
        _zone.value = result.zone
    }

    private fun record(event: TraceEvent, id: String) = record(event, id, false)

    /** Stores a trace event and queues it for upload; gathering events go under the membership. */
    private fun record(event: TraceEvent, id: String, urgent: Boolean) {
        trace.append(event, id)
        val membership = gatherings.gatherings.value.firstOrNull { it.id == id }?.me?.id
        uploader.add(if (membership != null) EventUploader.gatheringKey(id, membership) else id, event, urgent)
    }

    private fun startHeading(token: Any): Boolean {
        val sensor = sensors?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return false
        val rotation = FloatArray(9)
        val angles = FloatArray(3)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                SensorManager.getOrientation(rotation, angles)
                val deg = (Math.toDegrees(angles[0].toDouble()) + 360.0) % 360.0
                val accuracyDeg = event.values.getOrNull(4)?.takeIf { it >= 0f }?.let { Math.toDegrees(it.toDouble()) }
                // The sensor's angle is magnetic: the declination at the last fix turns it to true
                // north; with no fix yet it is reported as magnetic.
                val at = _coordinate.value
                val heading = at?.let {
                    (deg + GeomagneticField(it.lat.toFloat(), it.lon.toFloat(), 0f, System.currentTimeMillis()).declination + 360.0) % 360.0
                } ?: deg
                headingSession.onReading(token, heading, heading, at != null, accuracyDeg)
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                headingSession.onAccuracy(token, accuracy)
            }
        }
        sensorListener = listener
        return sensors.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    private fun loadRegions(): Regions {
        fun times(key: String) = prefs.getStringSet(key, emptySet())!!.associate {
            it.substringBeforeLast('=') to (it.substringAfterLast('=').toLongOrNull() ?: 0L)
        }
        return Regions(prefs.getStringSet("inside", emptySet())!!.toSet(), times("holds"), times("first_outside"))
    }

    private fun saveRegions() {
        prefs.edit()
            .putStringSet("inside", regions.inside)
            .putStringSet("holds", regions.holds.map { (id, at) -> "$id=$at" }.toSet())
            .putStringSet("first_outside", regions.firstOutside.map { (id, at) -> "$id=$at" }.toSet())
            .apply()
    }

    private companion object {
        const val TAG = "LocationService"
        const val KEY_ASKED = "location_asked"
    }
}
