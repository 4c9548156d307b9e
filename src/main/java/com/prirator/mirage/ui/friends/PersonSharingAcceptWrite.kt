/*
 * Runs the accept action for one user through runWrite and puts runWrite's result into the error
 * state.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.runtime.MutableState
import com.prirator.mirage.AppServices

/**
 * Busy-guarded accept (personSharingAcceptWrite): runs the action through [runWrite] and
 * stores the resulting error message.
 */
suspend fun personSharingAcceptWrite(
    services: AppServices,
    userId: String,
    error: MutableState<String?>,
) {
    val result = runWrite { personSharingAcceptAction(services, userId) }
    // Overwritten on every call, replacing any earlier message.
    error.value = result
}
