/*
 * Schedule-only refreshes per festival go through the shared refreshing map, so a caller either
 * starts a job or waits on the one already recorded there.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.data.PackStore.Latest

import kotlinx.coroutines.Deferred

internal suspend fun PackStore.refreshScheduleChanges(festivalId: String) {
    // Gatherings are skipped here.
    if (isGatheringId(festivalId)) return
    while (true) {
        val deferred: Deferred<Unit>
        val starter: Boolean
        // The lookup and the start happen under one lock on refreshing, so concurrent callers for
        // the same id are decided one at a time.
        synchronized(refreshing) {
            val existing = refreshing[festivalId]
            if (existing != null) {
                deferred = existing
                starter = false
            } else {
                // When readOrNull yields null, a default Latest is used.
                val latest = disk.readOrNull(Latest.serializer(), latestPath(festivalId)) ?: Latest()
                deferred =
                    start(festivalId) {
                        refreshScheduleJob(festivalId, latest)
                    }
                starter = true
            }
        }
        // The starter awaits its own job; a follower waits for the running
        // job to finish and then retries.
        if (starter) {
            deferred.await() // a failure of the job reaches this caller
            return
        }
        // join does not rethrow the other job's failure, so a follower loops back and checks the
        // map again.
        deferred.join()
    }
}

/**
 * A schedule-only refresh through the shared [update].
 */
private suspend fun PackStore.refreshScheduleJob(
    festivalId: String,
    latest: Latest,
) {
    update(festivalId, latest, 0, 0, scheduleOnly = true)
}
