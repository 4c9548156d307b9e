/*
 * Keeps the gathering job of one kind as Compose state for the UI, along with refusal and error
 * state. Callers call started when they create a job, and call read or poll to refresh it. poll
 * fetches the job list with a stored etag and picks the job to show. read wraps poll and turns
 * failures into refusedWith and error, or into onGone.
 */
package com.prirator.mirage.ui.events.owner

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.model.GatheringJob
import com.prirator.mirage.core.model.JobKind
import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.data.Fetched
import com.prirator.mirage.data.GatheringStore
import com.prirator.mirage.ui.events.create.lineAfter

import java.util.concurrent.CancellationException

/**
 * Tracks the gathering job of one kind, along with any error or refusal seen while starting or reading it.
 */
class JobWatch(private val kind: JobKind) {
    /** The job of our kind being shown, or null until one has been seen. */
    var job by mutableStateOf<GatheringJob?>(null)

    /** HTTP status of the last refused request, or null. */
    var refusedWith by mutableStateOf<Int?>(null)

    /** Message for the last failed read, or null. */
    var error by mutableStateOf<String?>(null)

    /**
     * This is the validator from the last Fresh response and is sent with the next jobs request;
     * poll clears it when fresh is true.
     */
    private var etag: String? = null

    /**
     * Shows the job just started and clears any earlier refusal; error is left as it was.
     */
    fun started(j: GatheringJob) {
        job = j
        refusedWith = null
    }

    /** Records the status of an API refusal; other exceptions are ignored. */
    fun refused(e: Exception) {
        (e as? ApiError)?.let { refusedWith = it.status }
    }

    /** Polls the job once; on failure records the refusal and the message for it, or calls [onGone]. */
    suspend fun read(api: com.prirator.mirage.data.ApiClient, store: GatheringStore, gatheringId: String, onGone: () -> Unit) {
        try {
            poll(api, gatheringId)
            // Cleared on any successful poll, including a NotModified one.
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            refused(e)
            // A null line means the gathering is gone.
            val message = store.lineAfter(gatheringId, e, EventWriteSite.Other)
                ?: return onGone()
            error = message
        }
    }

    /**
     * Fetch the job list and adopt the first job of our kind, unless the job shown is a different one
     * created after it.
     */
    suspend fun poll(api: com.prirator.mirage.data.ApiClient, gatheringId: String, fresh: Boolean = false) {
        if (fresh) etag = null
        // A NotModified reply keeps both the job and the etag unchanged.
        when (val r = api.jobs(gatheringId, etag)) {
            is Fetched.Fresh -> {
                etag = r.etag
                val found = r.value.jobs.firstOrNull { it.kind == kind }
                val shown = job
                // For example, if a job was started at t=5 and the list's first job of this kind
                // was created at t=3, the started job stays shown. A missing match never clears
                // job.
                if (found != null && (shown == null || shown.id == found.id || !shown.createdAt.isAfter(found.createdAt))) {
                    job = found
                }
            }
            Fetched.NotModified -> {}
        }
    }
}
