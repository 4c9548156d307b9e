/*
 * Decides whether a failed friends poll should refresh the events list. It reuses the Event write
 * classification with no site and no message.
 */
@file:JvmName("EventWriteFailureKt")

package com.prirator.mirage.core.logic

import com.prirator.mirage.core.isGatheringId

/**
 * Whether a failed friends poll on a gathering means its event is gone or has ended, so the
 * events list should refresh.
 */
fun friendsPollRefreshesEvents(groundId: String, status: Int, code: String?): Boolean {
    // Grounds that are not gatherings never trigger a refresh.
    if (!isGatheringId(groundId)) return false
    // The status is never null here, so the network flag and the empty message play no part. A 404
    // or a 403 `ended` refreshes, but a 403 `forbidden` does not.
    val reason = EventWriteFailure.of(status, code, "", network = false, site = EventWriteSite.Other)
    return reason == EventWriteFailure.Gone || reason == EventWriteFailure.Ended
}
