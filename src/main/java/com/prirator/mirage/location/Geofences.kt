/*
 * Keeps festival geofences in Play Services matched to the festivals that haven't ended, and hands
 * gathering geofences to a GeofenceSync that keeps its own registered set. sync runs the festival
 * pass first and then requests a gathering pass. Both registered sets live in prefs, alongside the
 * inside, holds and first_outside sets. Writes to registered_gatherings take this instance's
 * monitor. While always() is false, the festival pass removes every geofence and empties the
 * stored sets.
 */
package com.prirator.mirage.location

import android.content.SharedPreferences
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Gathering
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

/**
 * Which geofences the device holds, and keeping Android to the truth about it.
 *
 * The registered set is kept in [prefs] as well as in Play Services.
 */
class Geofences(
    private val prefs: SharedPreferences,
    private val playServices: PlayServicesGeofencing,
    private val festivals: () -> List<FestivalSummary>,
    private val startOf: (FestivalSummary) -> Instant,
    private val endOf: (FestivalSummary) -> Instant?,
    private val trackable: (Instant) -> List<Gathering>,
    private val from: () -> Coordinate?,
    private val always: () -> Boolean,
    private val updateTracking: () -> Unit,
    private val fail: (tag: String, error: Throwable?) -> Unit,
    private val clock: () -> Instant,
    /** Re-run a sync when a festival that hasn't ended is missing from the registered set. */
    private val resync: () -> Unit,
    scope: CoroutineScope,
) {
    /**
     * The target lambda yields null while always() is false. Otherwise it builds the wanted
     * gathering circles and their re-add set from a single clock() reading. After stale gathering
     * fences are removed, staleRemoved asks for a resync when a festival that hasn't ended is absent from the registered set.
     */
    private val gatheringSync = GeofenceSync(
        playServices,
        object : RegisteredGeofences {
            override fun get(): Set<String> =
                prefs.getStringSet("registered_gatherings", emptySet())!!.toSet()
            // The read and write happen under the Geofences lock, the same lock the clears of this
            // key take, so no other locked write can land between change(get()) and the put.
            override fun update(change: (Set<String>) -> Set<String>) = synchronized(this@Geofences) {
                prefs.edit().putStringSet("registered_gatherings", change(get())).apply()
            }
        },
        {
            if (!always()) {
                null
            } else {
                val now = clock()
                val gatherings = trackable(now)
                val wanted = gatheringGeofences(gatherings, from(), gatheringSlots(festivals(), endOf, now))
                GeofenceTarget(wanted, now, eventGeofencesToReadd(wanted, gatherings, now))
            }
        },
        always,
        fail,
        staleRemoved = { if (listedMissing()) resync() },
        scope = scope,
    )

    /** Reconcile now; reports how many festivals are in play. Gathering geofences are kept in step too. */
    fun sync(readd: Boolean = false): Int {
        // The returned count comes from the festival pass alone.
        val festivalCount = syncListed(readd)
        gatheringSync.request(readd)
        return festivalCount
    }

    private fun syncListed(readd: Boolean): Int {
        val registered = prefs.getStringSet("registered", emptySet())!!.toSet()
        // Play Services is cleared only if festivals were recorded as registered. The registered
        // and inside sets are emptied either way.
        if (!always()) {
            if (registered.isNotEmpty()) {
                playServices.removeAllNow()
                synchronized(this) { prefs.edit().putStringSet("registered_gatherings", emptySet()).apply() }
            }
            prefs.edit().putStringSet("registered", emptySet()).apply()
            setInside(emptySet())
            updateTracking()
            return 0
        }

        val now = clock()
        // Festivals that haven't ended yet, keyed by geofence id.
        val wanted = festivals()
            .map { it to endOf(it) }
            .filter { (_, end) -> end == null || now < end }
            .associateBy { "festival:" + it.first.id }

        // Drop geofences for festivals that are over or no longer listed.
        val stale = (registered - wanted.keys).toList()
        if (stale.isNotEmpty()) playServices.removeNow(stale)

        // Keep inside state only for regions that are still watched.
        setInside(insideRegions().intersect(wanted.keys + gatheringGeofences(now).keys))

        // Stale ids leave the stored set right after removal. New ids are added only in the addNow
        // callback.
        prefs.edit().putStringSet("registered", registered - stale).apply()

        // A festival has started once startOf is at or before now, so a 10:00 start at now 10:00
        // counts. Both started and wanted ids go to geofencesToReadd.
        val started = wanted.filterValues { startOf(it.first) <= now }

        val readded = if (readd) {
            geofencesToReadd(wanted.keys, started.keys)
        } else {
            emptySet()
        }

        // Register what isn't registered yet, plus anything due for a re-add.
        val unregistered = wanted.filterKeys { it in readded || it !in registered }
        if (unregistered.isNotEmpty()) {
            playServices.addNow(unregistered.mapValues { (_, festival) ->
                val (summary, end) = festival
                // The circle carries the bare festival id, while its map key has the festival:
                // prefix.
                WakeCircle(summary.id, summary.center, summary.radiusM, end)
            }, now) {
                // The callback re-reads the stored set instead of reusing registered, so it merges
                // with anything written since this pass began.
                val current = prefs.getStringSet("registered", emptySet())!!
                prefs.edit().putStringSet("registered", current + unregistered.keys).apply()
            }
        }
        updateTracking()
        // The count includes every festival that hasn't ended, whether or not it has started.
        return wanted.size
    }

    /** Forget what we believe we hold, so the next sync registers everything afresh. */
    fun forgetRegistered() {
        prefs.edit().putStringSet("registered", emptySet()).apply()
        synchronized(this) { prefs.edit().putStringSet("registered_gatherings", emptySet()).apply() }
    }

    /**
     * This also clears inside state but leaves Play Services holding its geofences, which clearAll
     * removes first.
     */
    fun forgetAll() {
        forgetRegistered()
        setInside(emptySet())
    }

    /** Remove every geofence and forget them all. */
    fun clearAll() {
        playServices.removeAllNow()
        forgetAll()
    }

    /** True when a festival that hasn't ended has no geofence in the registered set. */
    private fun listedMissing(): Boolean {
        // With always() false, a missing festival never triggers a resync.
        if (!always()) return false
        val now = clock()
        val registered = prefs.getStringSet("registered", emptySet())!!
        // This uses the same not-ended rule as syncListed, where a null end means the festival is
        // open-ended.
        return festivals().any { summary ->
            val end = endOf(summary)
            (end == null || now < end) && ("festival:" + summary.id) !in registered
        }
    }

    /** The gathering geofences a sync would hold at [now]. */
    fun gatheringGeofences(now: Instant): Map<String, WakeCircle> =
        gatheringGeofences(trackable(now), from(), gatheringSlots(festivals(), endOf, now))

    private fun insideRegions(): Set<String> = prefs.getStringSet("inside", emptySet())!!.toSet()

    /**
     * Entries in holds and first_outside take the form id=value. The text before the last '=' is
     * matched against ids: with ids {festival:7}, "festival:7=x" is kept and "festival:9=x" is
     * dropped. The results go into fresh sets rather than the ones prefs returned.
     */
    private fun setInside(ids: Set<String>) {
        prefs.edit()
            .putStringSet("inside", ids)
            .putStringSet("holds", prefs.getStringSet("holds", emptySet())!!
                .filterTo(mutableSetOf()) { it.substringBeforeLast('=') in ids })
            .putStringSet("first_outside", prefs.getStringSet("first_outside", emptySet())!!
                .filterTo(mutableSetOf()) { it.substringBeforeLast('=') in ids })
            .apply()
    }
}
