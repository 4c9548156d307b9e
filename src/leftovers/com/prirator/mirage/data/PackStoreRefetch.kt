/*
 * Re-downloads one festival by calling update with zero revisions and its last flag true.
 */
package com.prirator.mirage.data

import com.prirator.mirage.data.PackStore.Latest

/**
 * Forces a re-download of one festival through the shared [update].
 */
private suspend fun PackStore.refetchJob(id: String, latest: Latest) {
    update(id, latest, 0, 0, true)
}
