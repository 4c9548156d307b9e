/*
 * Uploads queued trace events in batches that fit a byte budget, and uses the server's answer to
 * decide whether the stored festival pack needs a refresh. sendQueue reads the disk queue for a
 * key and asks nextUploadBatch for a prefix of it that fits. It sends that prefix to the plain or
 * gathering endpoint, chosen by EventUploader.gatheringOf, and removes the sent events before
 * looping. Each answer reaches the caller through onSent, and refreshIfBehind compares an answer's
 * pack and schedule revisions with those in PackStore.
 */
package com.prirator.mirage.location

import android.os.SystemClock
import android.util.Log
import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.EventsResponse
import com.prirator.mirage.core.model.EventsUploadResponse
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.data.Disk
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.data.PackStore
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.serializer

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
    // Removal from disk goes by id only, so events without an id are remembered by equality to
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
        EventQueue.remove(disk, key, ids)
        sent.addAll(ids)
        sentWithoutId.addAll(batch.filter { it.id == null })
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
