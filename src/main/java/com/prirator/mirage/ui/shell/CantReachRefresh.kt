/*
 * Runs a full refresh through AppServices and reports completion by clearing a shared Compose
 * state flag that the UI can observe.
 */
package com.prirator.mirage.ui.shell

import android.util.Log
import androidx.compose.runtime.MutableState
import com.prirator.mirage.AppServices
import java.util.concurrent.CancellationException

// Refreshes everything; failures are logged and the "trying" flag is always cleared.
suspend fun cantReachRefresh(services: AppServices, trying: MutableState<Boolean>) {
    try {
        services.refreshAll()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being logged as a refresh
        // failure.
        throw e
    } catch (e: Exception) {
        Log.w("CantReachView", "refresh failed", e)
    } finally {
        trying.value = false
    }
}
