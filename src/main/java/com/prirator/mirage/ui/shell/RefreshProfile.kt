/*
 * Suspends on the session's refreshMe and reports only through the two Compose states the caller
 * passes in, so UI reading them recomposes.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.runtime.MutableState

import com.prirator.mirage.AppServices

import java.util.concurrent.CancellationException

/**
 * Reloads the signed-in profile. On failure the error message is stored in [error]; [loading]
 * is cleared either way.
 */
suspend fun refreshProfile(
    services: AppServices,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        services.session.refreshMe()
    } catch (e: CancellationException) {
        // Cancellation must propagate.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
    }
    // Reached after success or a caught failure but not after cancellation, so a cancelled refresh
    // leaves loading unchanged.
    loading.value = false
}
