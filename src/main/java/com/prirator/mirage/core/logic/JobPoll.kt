/*
 * Decides whether to poll a gathering job again. An ending status stops the loop first; otherwise
 * only a queued or running job continues.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.GatheringJob
import com.prirator.mirage.core.model.JobState

/**
 * "Keep polling this gathering job?" as a pure predicate, with the ending
 * statuses kept in one place.
 */
object JobPoll {
    /** The statuses that end the loop regardless of the last-seen job state. */
    private val ENDING = setOf(403, 404, 503)

    /** Keep polling iff no ending status was returned and the job is still
     *  `queued` or `running`. */
    fun keepPolling(job: GatheringJob?, refusedWith: Int?): Boolean {
        if (refusedWith in ENDING) return false
        // A null job yields false, since its null state matches neither.
        return job?.state == JobState.queued || job?.state == JobState.running
    }
}
