/*
 * Turns a request path into a stable label by replacing id segments with ":id". The HttpUrl
 * overload drops empty segments and hands off to the list overload. That overload first collapses
 * media paths, then decides each segment from the raw segment before it and the two shared word
 * sets. The Telemetry class queues events in a file and uploads them through ApiClient, in
 * process or from TelemetryUploadWorker.
 */
package com.prirator.mirage.telemetry

import android.content.Context
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.location.Authorization
import com.prirator.mirage.location.permissionField
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl

/**
 * App telemetry: [log] queues an event on disk, [send] uploads the whole queue in one batch and
 * drops what the server took. Outside the foreground, logging hands the upload to
 * [TelemetryUploadWorker] through [scheduleWorker].
 */
class Telemetry(
    private val api: ApiClient,
    private val queue: TelemetryQueue,
    private val isForeground: () -> Boolean,
    private val scheduleWorker: () -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // One send at a time, so a batch is never posted twice.
    private val sending = Mutex()

    fun log(name: String, props: Map<String, Any?> = emptyMap()) {
        queue.add(TelemetryEvent(UUID.randomUUID().toString(), name, Instant.now(), props.mapValues { primitive(it.value) }))
        if (!isForeground()) scheduleWorker()
    }

    /** True when the queue was empty or the server answered 204 for the batch. */
    suspend fun send(): Boolean = sending.withLock {
        val events = queue.read()
        if (events.isEmpty()) return@withLock true
        val sent = try {
            api.sendTelemetryEvents(mirageJson.encodeToString(TelemetryEventsBody.serializer(), TelemetryEventsBody(events)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Telemetry send failed", e)
            false
        }
        if (sent) queue.remove(events.map { it.id }.toSet())
        sent
    }

    /** Sends in this process, without waiting. */
    fun sendAsync() {
        scope.launch { send() }
    }

    /** Leaves the send to WorkManager, which outlives the process. */
    fun sendInBackground() = scheduleWorker()

    fun reset() {
        queue.clear()
    }

    companion object {
        private const val TAG = "Telemetry"

        @Volatile private var installed: Telemetry? = null

        /** Makes [telemetry] the target of the static [log]. */
        fun install(telemetry: Telemetry) {
            installed = telemetry
        }

        /** Logs through the installed instance; nothing is queued before [install]. */
        fun log(name: String, props: Map<String, Any?> = emptyMap()) {
            installed?.log(name, props)
        }

        /** Enqueues the upload worker once, to run when a network is connected. */
        fun scheduleWorker(context: Context) {
            val request = OneTimeWorkRequest.Builder(TelemetryUploadWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(TelemetryUploadWorker.TAG)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(TelemetryUploadWorker.WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }

        /** The `state` event's props: location permission and precision, notifications, battery. */
        fun deviceStateProps(context: Context, authorization: Authorization?, precise: Boolean): Map<String, Any?> = mapOf(
            "location" to authorization?.permissionField(),
            "precise" to precise,
            "notifications" to NotificationManagerCompat.from(context).areNotificationsEnabled(),
            "battery_unrestricted" to context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName),
        )

        private fun primitive(value: Any?): JsonPrimitive = when (value) {
            null -> JsonNull
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    }
}

/**
 * Rewrite concrete URL path segments into parameter placeholders (`:id`). Static API
 * words stay readable; ids collapse to one label. An unknown segment becomes `:id`
 * rather than leaking a raw id.
 */

/** Static path words that stay readable. */
private val STATIC_PATH_SEGMENTS =
    setOf(
        "v1", "auth", "google", "logout",
        "me", "photo", "festivals", "going", "devices", "groups", "join", "level",
        "membership", "invites", "friendships", "friend-codes", "friend-requests",
        "people", "levels", "blocks", "reports", "pack", "schedule", "changes", "events",
        "saved-sets", "friends", "days", "shares", "trace", "sets", "seek", "look",
        "companions", "nearby", "gatherings", "area", "outline", "guests", "switch",
        "link", "end", "uploads", "lineup", "parse", "undo", "stages", "place", "card",
        "map", "jobs", "approve", "gathering-links", "preview", "builds", "telemetry",
        "media", "f", "ga",
    )

/**
 * Container segments whose next segment is always an id — not `festivals` (`going`) nor
 * `gatherings` (`area`/`outline`/`join`), where the static child words must stay readable.
 */
private val ALWAYS_ID_AFTER =
    setOf(
        "friendships", "friend-requests", "blocks", "invites", "friend-codes",
        "gathering-links", "guests", "stages", "jobs", "days", "shares", "friends",
    )

/** Parameterize a raw request path; empty segments are dropped. */
fun sanitizeApiPath(url: HttpUrl): String = sanitizeApiPath(url.pathSegments.filter { it.isNotEmpty() })

/** Parameterize a list of request path segments (empties already dropped). */
fun sanitizeApiPath(segments: List<String>): String {
    // With no segments left, for example a root URL, the label is "/".
    if (segments.isEmpty()) return "/"

    // /media/{f|ga|id} and /media/{f|ga|id}/{id} collapse to one stable label, keeping
    // the f/ga bucket.
    if (segments[0] == "media" && segments.size >= 2) {
        // The media rule applies only when "media" is the first segment. Any extra segments
        // collapse too: ["media","f","x","y"] gives "/media/f/:id" and ["media","abc"] gives
        // "/media/:id".
        val bucket = segments[1].takeIf { it == "f" || it == "ga" } ?: ":id"
        return when (segments.size) {
            2 -> "/media/$bucket"
            else -> "/media/$bucket/:id"
        }
    }

    val out =
        segments.mapIndexed { index, segment ->
            val previous = segments.getOrNull(index - 1)
            // The first matching branch wins. "previous" is the raw neighbour, not its sanitized
            // form. For ["v1","festivals","123","going"], "123" follows festivals and becomes an
            // id. "going" follows "123", so it reaches the static check and stays, giving
            // "/v1/festivals/:id/going".
            val isId =
                when {
                    // Container id for its children, except the relative `going` child.
                    previous == "festivals" -> segment != "going"
                    // Same, but `area`/`outline`/`join` are relative children to keep.
                    previous == "gatherings" -> segment !in setOf("area", "outline", "join")
                    // Keep the relative `join` child.
                    previous == "groups" -> segment != "join"
                    // Keep the relative `levels` child.
                    previous == "people" -> segment != "levels"
                    // Always-id containers: the next segment is an id.
                    previous in ALWAYS_ID_AFTER -> true
                    // Otherwise only known static words stay readable; any unknown word is
                    // an id.
                    else -> segment !in STATIC_PATH_SEGMENTS
                }
            // Segments kept as they are have passed the static-word check or a container's child
            // exception.
            if (isId) ":id" else segment
        }
    // The leading slash is always added, so ["v1","me"] yields "/v1/me".
    return "/" + out.joinToString("/")
}
