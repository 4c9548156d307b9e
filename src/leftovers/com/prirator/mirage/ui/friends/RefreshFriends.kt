/*
 * Updates two caller-owned Compose states from one suspending refresh call.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Runs the refresh and records its outcome: cancellation is rethrown, any other
// failure is stored as the error message, and the refreshing flag is always cleared.
suspend fun refreshFriends(
    onRefresh: suspend () -> Unit,
    refreshError: MutableState<String?>,
    isRefreshing: MutableState<Boolean>,
) {
    try {
        onRefresh()
        // Cleared only after onRefresh returns normally, so a cancelled refresh leaves any earlier
        // error in place.
        refreshError.value = null
    } catch (e: CancellationException) {
        // Must come before the Exception catch, or coroutine cancellation would be stored as an
        // error.
        throw e
    } catch (e: Exception) {
        // A null message falls back to toString, so a failure never leaves the error null.
        refreshError.value = e.message ?: e.toString()
    } finally {
        isRefreshing.value = false
    }
}
