/*
 * Wraps personSharingEndRequest in runWrite and stores its result in the error state.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.runtime.MutableState
import com.prirator.mirage.AppServices

/** Busy-guarded endRequest (personSharingEndRequestWrite). */
suspend fun personSharingEndRequestWrite(
    services: AppServices,
    userId: String,
    error: MutableState<String?>,
) {
    val result = runWrite { personSharingEndRequest(services, userId) }
    // Overwrites any earlier message on every call.
    error.value = result
}
