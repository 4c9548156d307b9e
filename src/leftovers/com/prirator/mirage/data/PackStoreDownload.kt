/*
 * Refreshes one listed festival to the pack and schedule revisions its summary carries.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.FestivalSummary

internal suspend fun PackStore.downloadRow(row: FestivalSummary) {
    refresh(row.id, row.packRev, row.scheduleRev)
}
