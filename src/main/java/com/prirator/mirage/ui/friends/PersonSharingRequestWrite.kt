/*
 * Wraps personSharingRequest in runWrite, and the returned message goes to the error state.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.runtime.MutableState
import com.prirator.mirage.AppServices

/** Busy-guarded request (personSharingRequestWrite). */
suspend fun personSharingRequestWrite(
    services: AppServices,
    userId: String,
    error: MutableState<String?>,
) {
    val result = runWrite { personSharingRequest(services, userId) }
    // Set on every call, replacing the last result.
    error.value = result
}
