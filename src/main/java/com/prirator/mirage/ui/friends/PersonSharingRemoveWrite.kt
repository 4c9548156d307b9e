/*
 * Wraps personSharingRemove in runWrite and stores the returned message in the error state.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.runtime.MutableState
import com.prirator.mirage.AppServices

/** Busy-guarded remove (personSharingRemoveWrite). */
suspend fun personSharingRemoveWrite(
    services: AppServices,
    userId: String,
    error: MutableState<String?>,
) {
    val result = runWrite { personSharingRemove(services, userId) }
    // Replaces any earlier message on each call.
    error.value = result
}
