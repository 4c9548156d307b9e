/*
 * Runs update for one festival, passing the caller's pack and schedule revisions through
 * unchanged.
 */
package com.prirator.mirage.data

import com.prirator.mirage.data.PackStore.Latest

private suspend fun PackStore.refreshJob(
    festivalId: String,
    latest: Latest,
    packRev: Int,
    scheduleRev: Int,
) {
    update(festivalId, latest, packRev, scheduleRev)
}
