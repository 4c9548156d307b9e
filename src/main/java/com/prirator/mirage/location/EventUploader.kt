/*
 * Uploads queued trace events in batches that fit a byte budget, and uses the server's answer to
 * decide whether the stored festival pack needs a refresh. sendQueue reads the disk queue for a
 * key and asks nextUploadBatch for a prefix of it that fits. It sends that prefix to the plain or
 * gathering endpoint, chosen by EventUploader.gatheringOf, and removes the sent events before
 * looping. Each answer reaches the caller through onSent, and refreshIfBehind compares an answer's
 * pack and schedule revisions with those in PackStore.
 */
package com.prirator.mirage.location

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.prirator.mirage.core.UploadClock
import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.EventsResponse
import com.prirator.mirage.core.model.EventsUploadResponse
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.data.Disk
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.data.PackStore
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Queues trace events per key on disk and uploads them: a festival id, or a gathering key that
 * also names the membership. Uploads for one key never overlap; a failed one is handed to
 * [UploadWorker], which retries once the network is back.
 */
class EventUploader(
    private val app: Context,
    private val api: ApiClient,
    private val disk: Disk,
) {
    /** Each answered batch: the key, the events sent so far, the answer and when the upload began. */
    var onSent: ((key: String, eventTotal: Int, answer: EventsUploadResponse, sentMs: Long) -> Unit)? = null
    var onFailed: ((key: String) -> Unit)? = null
    /** The ground id and the last answer of an upload that emptied its queue. */
    var onUploadFinished: ((festivalId: String, answer: EventsUploadResponse) -> Unit)? = null

    private val clock = UploadClock()
    private val runner = KeyedUploadRunner(CoroutineScope(SupervisorJob() + Dispatchers.IO), ::send, ::retryLater)

    /** Queues [event] under [key] and starts an upload when the upload clock allows one. */
    fun add(key: String, event: TraceEvent, urgent: Boolean = false) {
        EventQueue.append(disk, key, listOf(event))
        val now = Instant.now()
        val due = synchronized(clock) {
            clock.shouldSend(now, urgent, true).also { if (it) clock.started(now) }
        }
        if (due) runner.trigger(key)
    }

    /** Uploads the queue of [key] now; false when events stay queued. */
    suspend fun upload(key: String): Boolean = runner.runSerialized(key)

    /** Uploads every queued key in turn. */
    suspend fun flushAll() {
        for (key in EventQueue.keys(disk)) upload(key)
    }

    /** Cancels running and scheduled uploads and drops every queue. */
    fun reset() {
        runner.cancelAll()
        WorkManager.getInstance(app).cancelAllWorkByTag(UploadWorker.TAG)
        EventQueue.clear(disk)
    }

    private suspend fun send(key: String): Boolean {
        var total = 0
        var last: EventsUploadResponse? = null
        val sent = sendQueue(api, disk, key) { size, answer, started ->
            total += size
            last = answer
            onSent?.invoke(key, total, answer, started)
        }
        if (!sent) onFailed?.invoke(key)
        if (sent) last?.let { answer -> onUploadFinished?.invoke(groundIdOf(key), answer) }
        return sent
    }

    private fun retryLater(key: String) {
        val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf(UploadWorker.FESTIVAL_ID to key))
            .addTag(UploadWorker.TAG)
            .build()
        WorkManager.getInstance(app).enqueueUniqueWork("${UploadWorker.TAG}:$key", ExistingWorkPolicy.REPLACE, request)
    }

    companion object {
        private const val GATHERING = "gathering:"

        /** The queue key of a gathering membership's events. */
        fun gatheringKey(gatheringId: String, membershipId: String): String = "$GATHERING$gatheringId:$membershipId"

        /** The gathering id and membership id a key names, or null for a festival key. */
        fun gatheringOf(key: String): Pair<String, String>? {
            if (!key.startsWith(GATHERING)) return null
            val rest = key.removePrefix(GATHERING)
            return rest.substringBefore(':') to rest.substringAfter(':')
        }

        /** The festival or gathering id a key uploads for. */
        fun groundIdOf(key: String): String = gatheringOf(key)?.first ?: key
    }
}

/** The trace events waiting for upload, one file per key under the disk's "events" folder. */
object EventQueue {
    private val serializer = ListSerializer(TraceEvent.serializer())

    private fun path(key: String) = "events/$key.json"

    @Synchronized
    fun read(disk: Disk, key: String): List<TraceEvent> = disk.readOrNull(serializer, path(key)).orEmpty()

    @Synchronized
    fun append(disk: Disk, key: String, events: List<TraceEvent>) {
        disk.write(serializer, read(disk, key) + events, path(key))
    }

    /**
     * Removes the events with these ids, and one stored copy of each of [withoutId], which carry
     * no id; the file goes once nothing is left.
     */
    @Synchronized
    fun remove(disk: Disk, key: String, ids: Set<String>, withoutId: List<TraceEvent> = emptyList()) {
        val left = read(disk, key).filter { it.id == null || it.id !in ids }.toMutableList()
        withoutId.forEach { left.remove(it) }
        if (left.isEmpty()) drop(disk, key) else disk.write(serializer, left, path(key))
    }

    @Synchronized
    fun drop(disk: Disk, key: String) = disk.remove(path(key))

    @Synchronized
    fun keys(disk: Disk): List<String> =
        File(disk.root, "events").listFiles { file -> file.extension == "json" }.orEmpty().map { it.nameWithoutExtension }

    @Synchronized
    fun clear(disk: Disk) {
        File(disk.root, "events").deleteRecursively()
    }
}

/**
 * These statuses make sendQueue discard a gathering queue instead of keeping it for another
 * attempt.
 */
private val DROPPED_ON = setOf(400, 403, 404)

/**
 * Takes events from the front of [events] while the serialized request body
 * stays within [maxBytes]. The first event is always taken, so a batch of one
 * may exceed the limit.
 */
fun nextUploadBatch(events: List<TraceEvent>, membershipId: String?, maxBytes: Int = 65_536): List<TraceEvent> {
    if (events.isEmpty()) return emptyList()
    // The prefix is the byte size of the JSON envelope with an empty array. The membership id is
    // JSON-encoded so that its quotes and escapes are counted.
    val prefix = if (membershipId == null) "{\"events\":[]}".toByteArray()
        .size else "{\"membership_id\":${mirageJson.encodeToString(String.serializer(), membershipId)},\"events\":[]}".toByteArray().size
    val batch = mutableListOf<TraceEvent>()
    var size = prefix
    for (event in events) {
        // Every item after the first also costs one byte for its separating comma.
        val itemSize = mirageJson.encodeToString(TraceEvent.serializer(), event).toByteArray().size + if (batch.isEmpty()) 0 else 1
        // Example: with maxBytes 100, a prefix of 13 and events of 50 bytes each, the first event
        // brings the size to 63. The second would need 51 more, making 114, so the batch stops at
        // one event.
        if (batch.isNotEmpty() && size + itemSize > maxBytes) break
        batch += event
        size += itemSize
    }
    return batch
}

/**
 * Drains the queue stored under [key] batch by batch, removing each batch only
 * after the server answers. Returns true when the queue is empty or was dropped
 * after a rejection, false when an upload failed and the events stay queued.
 */
suspend fun sendQueue(
    api: ApiClient,
    disk: Disk,
    key: String,
    elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    maxBatchBytes: Int = 65_536,
    onSent: (batchSize: Int, answer: EventsUploadResponse, startedAt: Long) -> Unit = { _, _, _ -> },
): Boolean {
    val stored = EventUploader.gatheringOf(key)
    val sent = HashSet<String>()
    // Events without an id are removed from disk by equality and remembered the same way, to
    // keep later passes from sending them again.
    val sentWithoutId = HashSet<TraceEvent>()
    while (true) {
        // The queue is reread on every pass, so events added during an upload join later batches.
        val queued = EventQueue.read(disk, key)
        val remaining = queued.filter {
            val id = it.id
            if (id != null) id !in sent else it !in sentWithoutId
        }
        if (remaining.isEmpty()) return true
        val batch = nextUploadBatch(remaining, stored?.second, maxBatchBytes)
        val started = elapsedMs()
        // Without a stored gathering the events go to the plain upload endpoint.
        val answer = try {
            if (stored == null) {
                api.uploadEvents(key, EventsResponse(batch))
            } else {
                api.uploadGatheringEvents(stored.first, stored.second, batch)
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so that it is neither logged as a failure nor turned into a
            // false result.
            if (error is CancellationException) throw error
            // A gathering upload rejected with one of these statuses drops the whole queue.
            if (stored != null && error is ApiError && error.status in DROPPED_ON) {
                Log.w(
                    "EventUploader",
                    "Upload for $key answered ${error.status}; dropping its ${queued.size} events",
                    error,
                )
                EventQueue.drop(disk, key)
                return true
            }
            // Any other failure keeps the queue for a later attempt.
            Log.w("EventUploader", "Upload for $key failed; ${queued.size} events stay queued", error)
            return false
        }
        val ids = batch.mapNotNull { it.id }.toSet()
        val withoutId = batch.filter { it.id == null }
        EventQueue.remove(disk, key, ids, withoutId)
        sent.addAll(ids)
        sentWithoutId.addAll(withoutId)
        // started is read before the request, so onSent gets the elapsed time at which this upload
        // began.
        onSent(batch.size, answer, started)
    }
}

/**
 * Refreshes the stored pack of [festivalId] when the upload answer names a
 * newer pack or schedule revision than the one stored.
 */
suspend fun refreshIfBehind(packs: PackStore, log: LocationLog, festivalId: String, answer: EventsUploadResponse) {
    // If the answer lacks either revision, no comparison is possible and nothing is refreshed.
    val packRev = answer.packRev ?: return
    val scheduleRev = answer.scheduleRev ?: return
    val installed = packs.pairs.value[festivalId]
    // A refresh happens when nothing is stored or when either stored revision is lower. For
    // example, stored pack 5 and schedule 3 against an answer of 5 and 4 triggers a refresh.
    if (installed != null && installed.pack.packRev >= packRev && installed.schedule.scheduleRev >= scheduleRev) return
    val before = revisions(installed)
    log.add("pack behind festival $festivalId held $before upload answer pack $packRev schedule $scheduleRev refresh started")
    try {
        packs.refresh(festivalId, packRev, scheduleRev)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        log.add("pack refresh failed festival $festivalId ${error::class.java.simpleName}: ${error.message}")
        return
    }
    log.add("pack refresh ended festival $festivalId stored ${revisions(packs.pairs.value[festivalId])}")
}

/**
 * Gives a pair's revisions as log text, or "none" when nothing is stored.
 */
private fun revisions(pair: PackPair?): String =
    pair?.let { "pack ${it.pack.packRev} schedule ${it.schedule.scheduleRev}" } ?: "none"
