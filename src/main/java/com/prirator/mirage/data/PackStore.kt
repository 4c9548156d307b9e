/*
 * Keeps festival bundles on disk for offline use and decides which one the map shows. At
 * construction the init block restores the cached festival list, every completed bundle and the
 * ground choice. publishCurrent then derives every published flow from those inputs through the
 * pure companion functions and arms a timer for the next start, end or switch boundary. Downloads
 * from refresh, refetch or refreshScheduleChanges run through update, which advances a
 * per-festival Latest record one leg at a time and stores a pair only once every asset is on disk.
 * The refreshing map merges concurrent downloads of one id, and the mutating entry points
 * synchronize on the store so the choice, switches and published flows change together.
 */
package com.prirator.mirage.data

import android.util.Log
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.logic.FestivalPhase
import com.prirator.mirage.core.model.Asset
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.GatheringSwitch
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.ScheduleChanges
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable

/**
 * Local store of the app's festival bundles: the festival list is cached (with its ETag), and each
 * festival's Pack+Schedule bundle is kept on disk with its assets downloaded and content-addressed.
 * Which festival the app shows comes from [shown].
 */
class PackStore(
    private val api: ApiClient,
    private val disk: Disk,
    /** Fired after the stored pack set changes. */
    private val onPacksStored: (Collection<Pack>) -> Unit = {},
    /** Fired when a freshly stored pack is the shown festival's. */
    private val onActivePackStored: (Pack) -> Unit = {},
) {
    /** Persisted festival-list envelope. */
    @Serializable
    private data class FestivalsFile(
        val festivals: List<FestivalSummary>, val etag: String?,
        val cacheVersion: Int? = null,
    )

    /** The persisted ground choice and the set of grounds we're inside. */
    @Serializable
    private data class Choice(
        val id: String? = null,
        val inside: Set<String> = emptySet(),
    )

    /** The latest fetched pack and schedule of one festival, with their ETags. */
    @Serializable
    data class Latest(
        val pack: Pack? = null,
        val packEtag: String? = null,
        val schedule: Schedule? = null,
        val scheduleEtag: String? = null,
        val cacheVersion: Int? = null,
    )

    // Three-state phase of a shown pick, mapped one-to-one onto the core FestivalPhase.
    enum class Phase {
        Live,
        Upcoming,
        Ended;

        val festivalPhase: FestivalPhase
            get() = when (this) {
                Live -> FestivalPhase.Live
                Upcoming -> FestivalPhase.Upcoming
                Ended -> FestivalPhase.Ended
            }
    }

    // What the map draws: festival is the listed row, null when the pick is ended or no row
    // carries it, and pair is the bundle drawn.
    data class Shown(
        val festival: FestivalSummary?,
        val pair: PackPair?,
        /** The pair's phase at pick time. */
        val phase: Phase? = null,
    )

    private val _festivals = MutableStateFlow<List<FestivalSummary>>(emptyList())
    // Completed bundles only; written by init, by update once a pair is complete, by reset and by
    // showForDebug.
    private val _pairs = MutableStateFlow<Map<String, PackPair>>(emptyMap())
    // Only publishCurrent writes this and the three flows below, always together from one snapshot
    // of the inputs.
    private val _currentFestival = MutableStateFlow<FestivalSummary?>(null)
    private val _currentPair = MutableStateFlow<PackPair?>(null)
    private val _shown = MutableStateFlow(Shown(null, null))
    private val _liveFestival = MutableStateFlow<FestivalSummary?>(null)
    /** Festival ids with a download in flight. */
    private val _downloading = MutableStateFlow<Set<String>>(emptySet())
    /** Whether a festival list has ever come back. */
    private val _listLoaded = MutableStateFlow(false)
    /** The last festival-list fetch failed (cached list, if any, still shows). */
    private val _listFailed = MutableStateFlow(false)
    /** Festival ids whose last pack download failed. */
    private val _packFailed = MutableStateFlow<Set<String>>(emptySet())
    // Derived in publishCurrent from the festival rows whose window contains now.
    private val _runningFestivalIds = MutableStateFlow<Set<String>>(emptySet())
    private val _runningEventIds = MutableStateFlow<Set<String>>(emptySet())
    /** The last fed gatherings rows; see [setGatherings]. */
    private val _gatherings = MutableStateFlow<List<FestivalSummary>>(emptyList())
    // Recomputed by publishCurrent through upcomingRows, excluding the shown pack's id.
    private val _upcomingRows = MutableStateFlow<List<FestivalSummary>>(emptyList())
    /** The ground the user chose (null = the automatic pick); survives restarts. */
    private val _chosenId = MutableStateFlow<String?>(null)
    /** Gatherings traced by the map. */
    private val _tracedIds = MutableStateFlow<Set<String>>(emptySet())

    // Shares the api client and disk with this store; refresh and setGoing use its going and
    // attended ids to choose extra bundles to pull, and reset wipes it too.
    val attendance = AttendanceStore(api, disk)

    /** The cached festival list. */
    val festivals: StateFlow<List<FestivalSummary>> = _festivals

    /** Completed bundles only, by festival id. */
    val pairs: StateFlow<Map<String, PackPair>> = _pairs

    /** The festival a refresh should pull: chosen gathering > inside pick > running > upcoming. */
    val currentFestival: StateFlow<FestivalSummary?> = _currentFestival

    /** The folder on screen together with its phase, published with [currentFestival]. */
    val shown: StateFlow<Shown> = _shown

    /** The festival running now, regardless of the folder pick. */
    val liveFestival: StateFlow<FestivalSummary?> = _liveFestival

    /** The pair of [shown]; null when nothing is downloaded to show. */
    val currentPair: StateFlow<PackPair?> = _currentPair

    /** Festival ids with a download in flight. */
    val downloading: StateFlow<Set<String>> = _downloading

    /** False before any festival list arrives. */
    val listLoaded: StateFlow<Boolean> = _listLoaded
    /** True when the most recent festival-list fetch failed. */
    val listFailed: StateFlow<Boolean> = _listFailed
    /** Per-festival download failures. */
    val packFailed: StateFlow<Set<String>> = _packFailed

    /** Festivals running now, per the stored packs' windows, else the festival list's. */
    val runningFestivalIds: StateFlow<Set<String>> = _runningFestivalIds

    /** [runningFestivalIds] plus the running gatherings whose switch isn't off right now. */
    val runningEventIds: StateFlow<Set<String>> = _runningEventIds

    // Read by publishCurrent alongside the festival list; reset clears it.
    val gatherings: StateFlow<List<FestivalSummary>> = _gatherings

    /** Upcoming or running festivals other than the shown one. */
    val upcomingRows: StateFlow<List<FestivalSummary>> = _upcomingRows

    // Mirrors choice.id; saveChoice and reset keep the two in step.
    val chosenId: StateFlow<String?> = _chosenId

    // Written only by setTraced and showForDebug; shown uses it to pick the most recently ended
    // pair.
    val tracedIds: StateFlow<Set<String>> = _tracedIds

    /** The gathering switches [publishCurrent] decides from. */
    private var switches: Map<String, GatheringSwitch> = emptyMap()
    /** Gatherings no longer listed, with their end dates; cleared on wipe. */
    private var former: Map<String, Instant> = emptyMap()
    /** Persisted user ground choice + inside set. */
    private var choice = Choice()

    /** In-flight refresh per festival id (coalescing). */
    private val refreshing = mutableMapOf<String, Deferred<Unit>>()
    /** Scope for downloads and the screen tick; lives as long as the store. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Re-runs [publishCurrent] at the next state boundary. Cancelled at reset. */
    private var tick: Job? = null

    /** The festival list's ETag, seeded from the cached list so a warm start can revalidate. */
    private var festivalsEtag: String? = null

    // Runs once at construction and reads disk synchronously on the caller's thread, before any
    // network call.
    init {
        // Offline boot: load the cached list, the completed bundles and the ground choice.
        val file = disk.readOrNull(FestivalsFile.serializer(), FESTIVALS)
        if (file != null) {
            _festivals.value = file.festivals
            // Keep the ETag only if the list was written by this cache version.
            festivalsEtag = if (file.cacheVersion == CACHE_VERSION) file.etag else null
            // A cached list counts as loaded, so dropLostChoice may act on it before any fetch
            // succeeds.
            _listLoaded.value = true
        }
        val packsRoot = File(disk.root, "packs")
        // Every subfolder of packs except the shared assets folder is taken as a festival id; a
        // null listing, such as a missing folder, yields no ids.
        val ids = packsRoot.listFiles { f -> f.isDirectory && f.name != "assets" }?.map { it.name } ?: emptyList()
        // An id whose complete.json is absent or unreadable is skipped, so only completed bundles
        // enter pairs even when a Latest exists for that id.
        _pairs.value = ids.mapNotNull { id ->
            disk.readOrNull(PackPair.serializer(), pairPath(id))?.let { id to it }
        }.toMap()
        disk.readOrNull(Choice.serializer(), CHOICE)?.let { choice = it }
        _chosenId.value = choice.id
        // Publishes a first state at once, so the map can show cached data before any refresh.
        publishCurrent()
    }

    // Pure decision functions: they take the state and now as arguments, so publishCurrent and
    // outside callers get the same answers from the same inputs.
    companion object {
        /**
         * Written into every stored list, Latest and pair. Data carrying another value is not
         * trusted: the list loses its ETag, a Latest restarts empty, and refresh won't skip a
         * pair.
         */
        const val CACHE_VERSION = 3
        private const val CHOICE = "packs/choice.json"
        private const val FESTIVALS = "packs/festivals.json"
        private const val TAG = "PackStore"

        /** This festival's end (null = endless): the pack's once fetched, else the list's. */
        private fun endOf(f: FestivalSummary, pairs: Map<String, PackPair>): Instant? =
            pairs[f.id]?.pack?.endsAt ?: f.endsAt

        /** This festival's start: the pack's once fetched, else the list's. */
        private fun startOf(f: FestivalSummary, pairs: Map<String, PackPair>): Instant =
            pairs[f.id]?.pack?.startsAt ?: f.startsAt

        /**
         * Half-open window: with a start at 10:00 and an end at 12:00 the festival runs at 10:00
         * and 11:59 but not at 12:00; a null end never stops.
         */
        private fun isRunning(f: FestivalSummary, pairs: Map<String, PackPair>, now: Instant): Boolean =
            startOf(f, pairs) <= now && isBefore(now, endOf(f, pairs))

        // Windows are half-open: at exactly the end an event is over.
        private fun isBefore(t: Instant, end: Instant?): Boolean = end == null || t < end

        /** When a shown pair ended: its former end date, else the pack's end once it has passed. */
        private fun shownEnded(
            former: Map<String, Instant>, now: Instant, pair: PackPair,
        ): Instant? =
            former[pair.pack.id] ?: pair.pack.endsAt?.takeIf { it <= now }

        /**
         * The folder the Map shows, with its phase: a chosen ground whose folder is cached > the
         * folder pick (chosen gathering > inside pick) > a running festival > the next upcoming one
         * > the last traced pair that ended.
         */
        fun shown(
            festivals: List<FestivalSummary>,
            pairs: Map<String, PackPair>,
            traced: Set<String>,
            now: Instant,
            gatherings: List<FestivalSummary> = emptyList(),
            former: Map<String, Instant> = emptyMap(),
            chosen: String? = null,
            inside: Set<String> = emptySet(),
        ): Shown {
            // Step one: a chosen ground with a stored pair wins outright, even once it has ended.
            chosenShown(festivals, pairs, now, gatherings, former, chosen)?.let { return it }
            // Step two: the folder pick in order, skipping entries without a stored pair. Phase is
            // Live once started with no end test, because picked only returns entries that haven't
            // ended.
            picked(festivals, pairs, now, gatherings, chosen, inside).firstNotNullOfOrNull { p ->
                pairs[p.id]?.let { Shown(p, it, if (startOf(p, pairs) <= now) Phase.Live else Phase.Upcoming) }
            }?.let { return it }
            // Step three: the earliest-starting festival whose window contains now.
            val live = byStart(festivals, pairs)
                .firstOrNull { startOf(it, pairs) <= now && isBefore(now, endOf(it, pairs)) }
            // Only with no live festival is the next upcoming one tried, and only that one; a
            // later upcoming festival with a stored pair is not considered. A live festival
            // without a pair falls straight through to the traced step.
            if (live == null) {
                byStart(festivals, pairs)
                    .firstOrNull { startOf(it, pairs) > now }
                    ?.let { next -> pairs[next.id]?.let { return Shown(next, it, Phase.Upcoming) } }
            } else {
                pairs[live.id]?.let { return Shown(live, it, Phase.Live) }
            }
            // Step five: among traced pairs that have ended, the latest end wins and the pack id
            // breaks ties. Pairs ending 1 May and 3 May give the 3 May pair, shown without a row.
            pairs.values
                .filter { traced.contains(it.pack.id) && shownEnded(former, now, it) != null }
                .maxWithOrNull(compareBy({ shownEnded(former, now, it) }, { it.pack.id }))
                ?.let { return Shown(null, it, Phase.Ended) }
            // Nothing stored to show.
            return Shown(null, null)
        }

        /** The chosen ground, if its folder is cached. Null = defer to the folder pick. A chosen
         *  ground that is no longer listed shows as ended only if it is a former gathering. */
        private fun chosenShown(
            festivals: List<FestivalSummary>,
            pairs: Map<String, PackPair>,
            now: Instant,
            gatherings: List<FestivalSummary>,
            former: Map<String, Instant>,
            chosen: String?,
        ): Shown? {
            // No choice, or no stored pair for it, defers to the later steps.
            val id = chosen ?: return null
            val pair = pairs[id] ?: return null
            // Gathering rows are searched as well as festivals, so a chosen gathering resolves
            // here too.
            val folder = (festivals + gatherings).firstOrNull { it.id == id }
            return when {
                // An unlisted id shows as ended only if it is a former gathering; otherwise null
                // lets the other steps decide.
                folder == null ->
                    if (id in former) Shown(null, pair, Phase.Ended) else null
                // A listed id is still ended if it was recorded as former, or if its end (the
                // pack's first) is at or before now.
                id in former || !isBefore(now, endOf(folder, pairs)) ->
                    Shown(null, pair, Phase.Ended)
                else -> Shown(
                    folder, pair,
                    if (startOf(folder, pairs) <= now) Phase.Live else Phase.Upcoming,
                )
            }
        }

        /** The first running ground we're inside, other than the shown one. */
        fun insideElsewhere(
            festivals: List<FestivalSummary>,
            gatherings: List<FestivalSummary>,
            pairs: Map<String, PackPair>,
            inside: Set<String>,
            shownId: String?,
            now: Instant,
        ): FestivalSummary? =
            byStart(festivals + gatherings, pairs)
                .firstOrNull { inside.contains(it.id) && it.id != shownId && isRunning(it, pairs, now) }

        /** The folder pick: the chosen gathering (until its end), then a running gathering we're
         *  inside — unless we're also inside a running festival. */
        private fun picked(
            festivals: List<FestivalSummary>, pairs: Map<String, PackPair>, now: Instant,
            gatherings: List<FestivalSummary>, chosen: String?, inside: Set<String>,
        ): List<FestivalSummary> {
            // A chosen gathering counts only until its end; a chosen festival never appears here
            // and is handled by chosenShown alone.
            val chosenGathering = chosen?.let { id ->
                gatherings.firstOrNull { it.id == id && isBefore(now, endOf(it, pairs)) }
            }
            // The inside gathering only counts while it runs.
            val insideGathering = byStart(gatherings, pairs)
                .firstOrNull { inside.contains(it.id) && isRunning(it, pairs, now) }
            // Example: inside a running festival F and a running gathering G with no choice gives
            // an empty list, so in the callers the running-festival step decides.
            val runningFestival = festivals.any { inside.contains(it.id) && isRunning(it, pairs, now) }
            // At most two entries, with the chosen gathering first.
            return listOfNotNull(chosenGathering, if (runningFestival) null else insideGathering)
        }

        /**
         * Re-decide a shown pick against [rows] by its pack's own window: before the start it is
         * upcoming, while listed and before the end it is live, otherwise ended.
         */
        fun held(shown: Shown, rows: List<FestivalSummary>, now: Instant): Shown {
            // Without a pair there is nothing to re-decide.
            val pair = shown.pair ?: return shown
            val row = rows.firstOrNull { it.id == pair.pack.id }
            // Judged by the pack's own window only, with no fallback to the row's dates.
            if (now < pair.pack.startsAt) return Shown(row, pair, Phase.Upcoming)
            // Live also needs the pack to still be listed in rows; an unlisted pack before its end
            // counts as ended.
            if (row != null && isBefore(now, pair.pack.endsAt)) return Shown(row, pair, Phase.Live)
            return Shown(null, pair, Phase.Ended)
        }

        /** Whether the shown Live pick is the festival running now. */
        fun isLiveGround(
            shownId: String?, phase: Phase?, live: FestivalSummary?,
        ): Boolean = phase == Phase.Live && shownId != null && shownId == live?.id

        /** The festival a refresh should pull: folder pick > running > upcoming. */
        fun fetchTarget(
            festivals: List<FestivalSummary>, pairs: Map<String, PackPair>, now: Instant,
            gatherings: List<FestivalSummary> = emptyList(),
            chosen: String? = null, inside: Set<String> = emptySet(),
        ): FestivalSummary? =
            picked(festivals, pairs, now, gatherings, chosen, inside).firstOrNull()
                ?: byStart(festivals, pairs).firstOrNull { isRunning(it, pairs, now) }
                ?: byStart(festivals, pairs).firstOrNull { startOf(it, pairs) > now }

        /** Which festival is running at [now]; the folder pick wins over any other festival. */
        fun running(
            festivals: List<FestivalSummary>,
            pairs: Map<String, PackPair>,
            now: Instant,
            gatherings: List<FestivalSummary> = emptyList(),
            chosen: String? = null,
            inside: Set<String> = emptySet(),
        ): FestivalSummary? =
            (picked(festivals, pairs, now, gatherings, chosen, inside) + byStart(festivals, pairs))
                .firstOrNull { isRunning(it, pairs, now) }

        /**
         * Festivals listed as upcoming: not the shown one, not already over. A zero-length window
         * (`startsAt == endsAt`) is never listed.
         */
        fun upcomingRows(
            festivals: List<FestivalSummary>, pairs: Map<String, PackPair>,
            shownId: String?, now: Instant,
        ): List<FestivalSummary> =
            byStart(festivals, pairs).filter {
                // Three filters: not the shown id, not over, and start strictly before end. A row
                // that starts and ends at 10:00 is dropped even before 10:00.
                it.id != shownId &&
                    isBefore(now, endOf(it, pairs)) &&
                    isBefore(startOf(it, pairs), endOf(it, pairs))
            }

        /** Festivals sorted by start, then id. */
        private fun byStart(
            festivals: List<FestivalSummary>, pairs: Map<String, PackPair>,
        ): List<FestivalSummary> = festivals.sortedWith(compareBy({ startOf(it, pairs) }, { it.id }))

        /** The next state boundary strictly after [now]: any festival or gathering start or end,
         *  any pack end, or any switch expiry. */
        fun nextChange(
            festivals: List<FestivalSummary>, pairs: Map<String, PackPair>, now: Instant,
            gatherings: List<FestivalSummary> = emptyList(),
            switches: Collection<GatheringSwitch> = emptyList(),
        ): Instant? =
            (festivals + gatherings)
                .flatMap { listOf(startOf(it, pairs), endOf(it, pairs)) }
                .plus(pairs.values.mapNotNull { it.pack.endsAt })
                .plus(switches.map { it.until })
                .filterNotNull()
                .filter { it > now }
                .minOrNull()

        /** Milliseconds until [at], rounded up, at least 1. */
        fun waitMillis(now: Instant, at: Instant): Long {
            // Whole seconds become milliseconds; the nano parts are combined separately below.
            val secondsMillis = (at.epochSecond - now.epochSecond) * 1000L
            // Adding 999_999 before a floor division by one million rounds any sub-millisecond
            // remainder up.
            val nanos = at.nano - now.nano + 999_999L
            // Example: now 10.5 s and at 12.2 s give 2000 + floorDiv(-299_000_001, 1_000_000) =
            // 2000 - 300 = 1700 ms. A gap of one nanosecond yields 1 ms, and a past or equal
            // target is lifted to 1.
            return (secondsMillis + Math.floorDiv(nanos, 1_000_000L)).coerceAtLeast(1L)
        }

        /** Whether the pack satisfies the schedule's minimum pack rev and every asset is present. */
        fun isComplete(pack: Pack, schedule: Schedule, hasAsset: (String) -> Boolean): Boolean =
            pack.packRev >= schedule.minPackRev &&
                (pack.assets + schedule.assets).all { hasAsset(it.url) }

        /** Reconcile one delta into the cached schedule. Upserts replace by id; deletes drop by id;
         *  new entries append; an asset appends unless its url is already present. */
        fun applyChanges(c: ScheduleChanges, s: Schedule): Schedule {
            // Order-preserving merge: old entries keep their positions and are replaced in place
            // by upserts with the same key, and unknown upserts append at the end.
            fun <T> merge(
                old: List<T>, upserts: List<T>, deletedIds: List<String>, key: (T) -> String,
            ): List<T> {
                val byKey = upserts.associateBy(key)
                val deleted = deletedIds.toSet()
                val oldKeys = old.map(key).toSet()
                // Example: old [a1, a2], upserts [a2', a3] and deleted [a1] give [a2'] followed by
                // [a3], so [a2', a3].
                return old.filterNot { key(it) in deleted }.map { byKey[key(it)] ?: it } +
                    upserts.filterNot { key(it) in oldKeys }
            }
            // Asset urls already cached are skipped, so a repeated delta adds no duplicate, and a
            // delta never removes an asset.
            val knownUrls = s.assets.map { it.url }.toSet()
            // Both revs are taken from the delta as they stand.
            return Schedule(
                c.scheduleRev,
                c.minPackRev,
                merge(s.artists, c.artists, c.deletedArtistIds) { it.id },
                merge(s.sets, c.sets, c.deletedSetIds) { it.id },
                s.assets + c.assets.filterNot { it.url in knownUrls },
            )
        }
    }

    /** Feed the gatherings rows and their switches, then re-decide the screen. */
    @Synchronized
    fun setGatherings(rows: List<FestivalSummary>, switches: Map<String, GatheringSwitch> = emptyMap()) {
        // Rows and switches are replaced wholesale; the switch map is keyed by gathering id and
        // read only in publishCurrent.
        _gatherings.value = rows
        this.switches = switches
        publishCurrent()
    }

    /** The gatherings no longer listed, mapped to their end dates. Cleared on wipe. */
    @Synchronized
    fun setFormerGatherings(ended: Map<String, Instant>) {
        former = ended
        // A new former map may no longer carry the chosen id, so the choice is checked before
        // recomputing.
        dropLostChoice()
        publishCurrent()
    }

    /** Record the ground choice (null = the automatic pick) and start pulling its bundle if it
     *  isn't stored yet. Persisted. */
    @Synchronized
    fun choose(id: String?) {
        // Persisted first so that publishCurrent below sees the new choice.
        saveChoice(choice.copy(id = id))
        // Only a missing pair triggers a download, and download skips ids absent from the festival
        // list, so a chosen gathering is not fetched here.
        if (id != null && !_pairs.value.containsKey(id)) {
            download(id)
        }
        publishCurrent()
    }

    /** Whether [id] is a listed festival or gathering, or a former gathering. */
    fun canChoose(id: String): Boolean =
        (_festivals.value + _gatherings.value).any { it.id == id } || former.containsKey(id)

    /** Forget a chosen id that nothing carries anymore, once a list has loaded. */
    @Synchronized
    private fun dropLostChoice() {
        val id = choice.id ?: return
        // Before any list loads every id would fail canChoose, so the choice is kept until a list
        // exists.
        if (_listLoaded.value && !canChoose(id)) {
            saveChoice(choice.copy(id = null))
        }
    }

    /** Mark or unmark a festival as going; going also starts its download. */
    suspend fun setGoing(id: String, going: Boolean) {
        // Going is recorded first; the download runs in the background and this call doesn't wait
        // for it.
        if (going) {
            attendance.markGoing(id)
            download(id)
        } else {
            attendance.unmarkGoing(id)
        }
    }

    /** Start downloading a listed festival's bundle in the background; failures are logged. */
    private fun download(id: String) {
        // Only listed festival rows carry the revs refresh needs; an unlisted id returns silently.
        val row = _festivals.value.firstOrNull { it.id == id } ?: return
        scope.launch {
            // attempt turns a failure into a returned exception, which is logged here;
            // cancellation still propagates and ends the launch.
            attempt { refresh(row.id, row.packRev, row.scheduleRev) }?.let {
                Log.e(TAG, "Pack download failed for $id", it)
            }
        }
    }

    /**
     * Update the set of grounds we're inside. Newly entering a running ground other than the
     * chosen one drops the choice; otherwise the choice is kept. Persisted only when something
     * changed.
     */
    @Synchronized
    fun setInsideGrounds(ids: Set<String>) {
        // One clock reading is shared by the demote test and the publish.
        val now = Instant.now()
        // Only grounds entered since the last call can demote the choice; staying inside a ground
        // does not.
        val additions = ids - choice.inside
        // Example: chosen A, inside {B}, new ids {B, C} with C running gives additions {C}, so
        // demote is true and the choice clears. If C isn't running, or C is A, the choice stays.
        val demote = choice.id != null && additions.any { s ->
            s != choice.id && (_festivals.value + _gatherings.value)
                .any { it.id == s && isRunning(it, _pairs.value, now) }
        }
        // Skips the disk write when neither the set nor the choice changes.
        if (ids != choice.inside || demote) {
            saveChoice(choice.copy(id = if (demote) null else choice.id, inside = ids))
        }
        publishCurrent(now)
    }

    // Updates memory, the chosenId flow and disk together; every caller holds the store lock.
    private fun saveChoice(c: Choice) {
        choice = c
        _chosenId.value = c.id
        disk.write(Choice.serializer(), c, CHOICE)
    }

    /** The traced gathering ids: setting them re-decides the shown folder. */
    @Synchronized
    fun setTraced(ids: Set<String>) {
        _tracedIds.value = ids
        publishCurrent()
    }

    /** Re-decide the screen. */
    fun recompute() = publishCurrent()

    /** A festival's start: the pack's once fetched, else the list's. */
    fun startOf(f: FestivalSummary): Instant = startOf(f, _pairs.value)

    /** A festival's end (null = endless): the pack's once fetched, else the list's. */
    fun endOf(f: FestivalSummary): Instant? = endOf(f, _pairs.value)

    // Same half-open test as the companion, using pack windows from the current pairs.
    fun isRunning(f: FestivalSummary, now: Instant): Boolean =
        startOf(f) <= now && isBefore(now, endOf(f))

    /**
     * Pull the festival list, the current festival's bundle, attendance, and the bundle of every
     * going, attended or chosen festival. Every leg runs even if an earlier one failed; the first
     * failure is rethrown at the end.
     */
    suspend fun refresh() {
        // The list leg's failure is held here so the pack legs still run.
        var listError: Exception? = null
        try {
            // Sends the cached ETag for a conditional request; a null ETag asks for the full list.
            when (val out = api.festivals(festivalsEtag)) {
                is Fetched.Fresh -> {
                    _listFailed.value = false
                    // The list is persisted with its ETag and the current cache version before it
                    // is published in memory.
                    disk.write(FestivalsFile.serializer(),
                        FestivalsFile(out.value.festivals, out.etag, CACHE_VERSION), FESTIVALS)
                    festivalsEtag = out.etag
                    _festivals.value = out.value.festivals
                }
                // 304: the cached list is still correct.
                Fetched.NotModified -> _listFailed.value = false
            }
            // Either answer marks the list loaded, which lets dropLostChoice act.
            _listLoaded.value = true
            dropLostChoice()
            // The list just changed: re-decide the screen now.
            publishCurrent()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // The cached list stays published; only the failure flag is raised.
            _listFailed.value = true
            listError = e
        }
        // Reads currentFestival after the publish above, so a fresh list can change the target;
        // with no target there is no pack error.
        val packError = currentFestival.value?.let { attempt { refresh(it.id, it.packRev, it.scheduleRev) } }
        val attendErr = attempt { attendance.refresh() }
        // Ids whose bundles are kept fresh: going, attended and the chosen one. An overlap with
        // the current festival is merged with the running download or skipped by the rev check in
        // refresh.
        val kept = attendance.goingIds + attendance.attendedIds + listOfNotNull(choice.id)
        // Only listed rows are refreshed, since their revs come from the row. Errors are rethrown
        // in this order: current pack, list, attendance, then the first kept festival.
        val failures = _festivals.value
            .filter { it.id in kept }
            .mapNotNull { row -> attempt { refresh(row.id, row.packRev, row.scheduleRev) } }
        (packError ?: listError ?: attendErr ?: failures.firstOrNull())?.let { throw it }
    }

    /** [block] with any failure captured (cancellation rethrows). */
    private suspend fun attempt(block: suspend () -> Unit): Exception? = try {
        // Returns null on success; any exception other than cancellation is returned instead of
        // thrown, so callers can run every leg.
        block()
        null
    } catch (e: CancellationException) { throw e } catch (e: Exception) { e }

    /**
     * Bring a festival's bundle up to the given revs. Returns without network when the stored pair
     * and Latest already match them at the current cache version; joins an in-flight download
     * otherwise.
     */
    suspend fun refresh(festivalId: String, packRev: Int, scheduleRev: Int) = withContext(Dispatchers.IO) {
        // The check and the registration happen under the refreshing lock, so two callers for one
        // id share one Deferred.
        val deferred = synchronized(refreshing) {
            // An in-flight download is joined whatever revs this caller asks for.
            refreshing[festivalId] ?: run {
                // A missing Latest file starts from an empty record.
                val latest = disk.readOrNull(Latest.serializer(), latestPath(festivalId)) ?: Latest()
                val pair = _pairs.value[festivalId]
                // Skips only when the stored pair meets both revs, the Latest matches it exactly,
                // and both carry CACHE_VERSION. A pair at pack 4 and schedule 9 skips a request
                // for 4/8 but downloads for 5/8.
                if (pair != null && pair.pack.packRev >= packRev && pair.schedule.scheduleRev >= scheduleRev &&
                    latest.pack?.packRev == pair.pack.packRev &&
                    latest.schedule?.scheduleRev == pair.schedule.scheduleRev &&
                    pair.cacheVersion == CACHE_VERSION && latest.cacheVersion == CACHE_VERSION
                ) return@withContext // nothing left to demand
                // start registers the lazy Deferred before the lock is released.
                start(festivalId) { update(festivalId, latest, packRev, scheduleRev) }
            }
        }
        // await starts the lazy job and rethrows its failure to this caller.
        deferred.await()
    }

    /**
     * Unconditional re-pull of a festival's bundle. An in-flight download is only joined; the loop
     * repeats until this call has started a download of its own and awaited it.
     */
    suspend fun refetch(id: String) = withContext(Dispatchers.IO) {
        // Revs of -1 with force make update fetch both pack and schedule, conditional on the
        // stored ETags.
        ownDownload(id) { latest -> update(id, latest, -1, -1, force = true) }
    }

    /** Re-pull the schedule change feed of a festival, joining any other download of the same id first. */
    suspend fun refreshScheduleChanges(festivalId: String) = withContext(Dispatchers.IO) {
        // Revs of -1 are always met, so the pack leg is skipped at first; the flag forces a delta
        // from the stored schedule rev, or a full fetch when no schedule is stored.
        ownDownload(festivalId) { latest ->
            update(festivalId, latest, packRev = -1, scheduleRev = -1, forceScheduleChanges = true)
        }
    }

    /**
     * Runs [work] from the stored Latest of [id] as a download of this call's own and awaits it.
     * An in-flight download is only joined first.
     */
    private suspend fun ownDownload(id: String, work: suspend (Latest) -> Unit) {
        // Loops because a joined download may have been started by another caller with weaker
        // demands.
        while (true) {
            var started = false
            val deferred = synchronized(refreshing) {
                refreshing[id] ?: run {
                    started = true
                    val latest = disk.readOrNull(Latest.serializer(), latestPath(id)) ?: Latest()
                    start(id) { work(latest) }
                }
            }
            if (started) {
                deferred.await()
                return
            }
            // join waits without rethrowing the other download's failure; the loop then tries to
            // register a download of its own.
            deferred.join()
        }
    }

    /** Register a lazily started download in [refreshing]. Caller holds the `refreshing` lock.
     *  Clears the festival's failure mark and flags it as downloading. */
    private fun start(id: String, work: suspend () -> Unit): Deferred<Unit> {
        // Called under the refreshing lock; both flags change before the job runs.
        _packFailed.update { it - id }
        _downloading.update { it + id }
        // LAZY: nothing runs until the first await or join, so the map entry below is in place
        // first.
        val deferred = scope.async(start = CoroutineStart.LAZY) {
            try {
                work()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failure is marked and then rethrown to every awaiter.
                _packFailed.update { it + id }
                throw e
            } finally {
                // The entry is removed however the job ends, so the next call starts afresh.
                synchronized(refreshing) { refreshing.remove(id) }
                _downloading.update { it - id }
            }
        }
        refreshing[id] = deferred
        return deferred
    }

    /**
     * Advance a festival's bundle a leg at a time, persisting [Latest] after each step, then
     * download the assets and store the pair once complete.
     */
    private suspend fun update(
        festivalId: String, latest: Latest, packRev: Int, scheduleRev: Int,
        force: Boolean = false, forceScheduleChanges: Boolean = false,
    ) {
        // A Latest from another cache version is dropped entirely, so the legs below fetch without
        // ETags.
        var cur = if (latest.cacheVersion == CACHE_VERSION) latest else Latest(cacheVersion = CACHE_VERSION)
        // A missing pack counts as rev -1, which any request for -1 satisfies.
        val packCached = (cur.pack?.packRev ?: -1) >= packRev
        if (!force && packCached) {
            // The pack is already current.
        } else {
            cur = fetchPack(festivalId, cur)
        }
        val schedule = cur.schedule
        if (schedule == null) {
            // No schedule yet means a full fetch. The next branch reads as force, or a gathering
            // id whose schedule is behind; gathering ids take a full fetch instead of a delta.
            cur = fetchSchedule(festivalId, cur, cur.scheduleEtag)
        } else if (force || isGatheringId(festivalId) && schedule.scheduleRev < scheduleRev) {
            // Full schedule fetch.
            cur = fetchSchedule(festivalId, cur, cur.scheduleEtag)
        } else if (forceScheduleChanges || schedule.scheduleRev < scheduleRev) {
            // Delta sync since our schedule rev; a "resync" answer falls back to the full body.
            cur = try {
                // Delta since the stored schedule rev, merged by applyChanges.
                val changes = api.scheduleChanges(festivalId, schedule.scheduleRev)
                cur.copy(schedule = applyChanges(changes, schedule))
            } catch (e: ApiError) {
                // Only a resync answer falls back; other API errors fail the download, leaving the
                // last saved Latest.
                if (e.code != "resync") throw e
                // The fallback is unconditional, since a conditional fetch could answer not
                // modified and keep the schedule the server rejected.
                fetchSchedule(festivalId, cur, null)
            }
        }
        // Saved before the pack re-check and the assets, so a later failure doesn't lose the
        // fetched legs.
        disk.write(Latest.serializer(), cur, latestPath(festivalId))
        // The schedule needs a newer pack than the one on hand.
        val fetchedSchedule = cur.schedule
        // Example: a schedule that needs pack rev 5 while Latest holds 4 triggers another pack
        // fetch, saved at once.
        if (fetchedSchedule != null && (cur.pack?.packRev ?: -1) < fetchedSchedule.minPackRev) {
            cur = fetchPack(festivalId, cur)
            disk.write(Latest.serializer(), cur, latestPath(festivalId))
        }
        // Without both pieces nothing is stored.
        val pack = cur.pack ?: return
        val liveSchedule = cur.schedule ?: return
        // Throws on the first failed asset, so no pair is written on that run.
        downloadAssets(pack.assets + liveSchedule.assets)
        // Only a complete pair becomes current.
        if (isComplete(pack, liveSchedule) { assetFile(it) != null }) {
            // Tagged with CACHE_VERSION so the skip check in refresh accepts it.
            val pair = PackPair(pack, liveSchedule, CACHE_VERSION)
            disk.write(PackPair.serializer(), pair, pairPath(festivalId))
            // Added to pairs before publishing, so the new pair can be shown at once.
            _pairs.update { it + (festivalId to pair) }
            publishCurrent()
            // Listeners receive every stored pack, not only this one.
            onPacksStored(_pairs.value.values.map { it.pack })
            // Checked after publishCurrent, so it fires when the pack just stored became the shown
            // pair.
            if (_currentPair.value?.pack?.id == festivalId) onActivePackStored(pack)
        }
    }

    /** The pack leg: conditional only when a pack is present. */
    private suspend fun fetchPack(festivalId: String, cur: Latest): Latest {
        // A stored ETag is sent only alongside a stored pack; otherwise a not-modified answer
        // would leave no pack at all.
        val anchor = if (cur.pack != null) cur.packEtag else null
        return when (val out = api.pack(festivalId, anchor)) {
            is Fetched.Fresh -> cur.copy(pack = out.value, packEtag = out.etag)
            // Not modified: the Latest stays as it is.
            Fetched.NotModified -> cur
        }
    }

    /** The schedule leg: conditional on the caller's [etag] (null = unconditional). */
    private suspend fun fetchSchedule(festivalId: String, cur: Latest, etag: String?): Latest =
        when (val out = api.schedule(festivalId, etag)) {
            is Fetched.Fresh -> cur.copy(schedule = out.value, scheduleEtag = out.etag)
            // Not modified: the cached schedule and its ETag stay.
            Fetched.NotModified -> cur
        }

    /** Download every asset not yet on disk, concurrently; the first failure rethrows. */
    private suspend fun downloadAssets(assets: List<Asset>): List<Unit> = coroutineScope {
        // Deduplicated by url and limited to files not yet on disk. awaitAll fails on the first
        // failure, and coroutineScope then cancels the other downloads.
        assets.distinctBy { it.url }.filterNot { assetFile(it.url) != null }
            .map { a -> async { Disk.writeAtomically(assetPath(a.url), api.downloadAsset(a.url)) } }
            .awaitAll()
    }

    /** The local file backing [url], or null when it isn't downloaded. */
    fun assetFile(url: String): File? = assetPath(url).takeIf { it.exists() }

    /**
     * Wipe every downloaded bundle, the festival list, the ground choice (the inside set stays)
     * and the attendance stores.
     */
    suspend fun reset() {
        // Stops the boundary timer first so no publish runs during the wipe.
        synchronized(this) {
            tick?.cancel()
            tick = null
        }
        // Copied under the lock, then cancelled and joined outside it, since each job's finally
        // block takes the same lock.
        val inFlight = synchronized(refreshing) { refreshing.values.toList() }
        inFlight.forEach { it.cancel() }
        inFlight.forEach { it.join() }
        // A lazy job cancelled before it starts never runs its finally block, so its entry is
        // cleared here; the downloading set is reset below for the same reason.
        synchronized(refreshing) { refreshing.clear() }
        // Removes the whole packs folder: bundles, assets, Latest files, the cached list and the
        // choice file.
        synchronized(this) {
            disk.remove("packs")
            festivalsEtag = null
            _festivals.value = emptyList()
            _gatherings.value = emptyList()
            switches = emptyMap()
            former = emptyMap()
            // The inside set stays in memory but isn't written back; the chosen id is dropped.
            choice = Choice(inside = choice.inside)
            _chosenId.value = null
        }
        attendance.reset()
        _pairs.value = emptyMap()
        _listLoaded.value = false
        _listFailed.value = false
        _packFailed.value = emptySet()
        _downloading.value = emptySet()
        // Republishes from the emptied inputs, then tells listeners nothing is stored.
        publishCurrent()
        onPacksStored(emptyList())
    }

    /** Debug seam: inject the store inputs and re-decide without a backend. */
    @Synchronized
    internal fun showForDebug(
        festivals: List<FestivalSummary>,
        pairs: Map<String, PackPair>,
        traced: Set<String>,
        now: Instant,
        listLoaded: Boolean,
        listFailed: Boolean = false,
        downloading: Set<String> = emptySet(),
        packFailed: Set<String> = emptySet(),
    ) {
        // Overwrites the inputs directly without touching disk; publishCurrent at the given now
        // derives the rest.
        _festivals.value = festivals
        _pairs.value = pairs
        _tracedIds.value = traced
        _listLoaded.value = listLoaded
        _listFailed.value = listFailed
        _downloading.value = downloading
        _packFailed.value = packFailed
        publishCurrent(now)
    }

    /** Set every published value and arm the next tick in one synchronized pass. */
    @Synchronized
    private fun publishCurrent(now: Instant = Instant.now()) {
        // Takes one snapshot of all inputs so every output comes from the same state.
        val rows = _festivals.value
        val gatherings = _gatherings.value
        val pairs = _pairs.value
        val chosenId = choice.id
        val inside = choice.inside
        // shown is computed first; its pair feeds currentPair and the id excluded from the
        // upcoming rows.
        val s = shown(rows, pairs, _tracedIds.value, now, gatherings, former, chosenId, inside)
        // The fetch target can differ from the shown pick: a chosen festival with a stored pair
        // shows while a running festival is the one pulled.
        _currentFestival.value = fetchTarget(rows, pairs, now, gatherings, chosenId, inside)
        _shown.value = s
        _liveFestival.value = running(rows, pairs, now, gatherings, chosenId, inside)
        _currentPair.value = s.pair
        // Festival rows only; running gatherings are added below.
        _runningFestivalIds.value =
            rows.filter { isRunning(it, pairs, now) }.map { it.id }.toSet()
        // A running gathering counts unless its switch is off right now.
        _runningEventIds.value =
            _runningFestivalIds.value + gatherings
                .filter { isRunning(it, pairs, now) && switches[it.id]?.at(now)?.on != false }
                .map { it.id }
        val shownId = s.pair?.pack?.id
        _upcomingRows.value = upcomingRows(rows, pairs, shownId, now)
        // Cancelling the old timer keeps a single pending recompute.
        tick?.cancel()
        // With no future boundary no timer is armed until an input changes.
        tick = nextChange(rows, pairs, now, gatherings, switches.values)
            ?.let { at ->
                scope.launch {
                    // Sleeps until the boundary, then republishes at a fresh clock reading.
                    delay(waitMillis(now, at))
                    publishCurrent()
                }
            }
    }

    // Holds the leg-by-leg progress, including bundles not yet complete.
    private fun latestPath(id: String): String = "packs/$id/latest.json"

    // Written only for complete pairs; init restores pairs from these files alone.
    private fun pairPath(id: String): String = "packs/$id/complete.json"

    /** Content-addressed asset path: the URL's hash plus its file extension, if any. */
    private fun assetPath(url: String): File {
        // Example: a url ending in /map.png?v=2 gives png, while a last segment without a dot
        // gives no extension.
        val ext = url.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "")
        // The same url always maps to the same file, shared by every festival's bundle.
        return File(disk.root, "packs/assets/" + sha256Hex(url) + (if (ext.isNotEmpty()) ".$ext" else ""))
    }
}
