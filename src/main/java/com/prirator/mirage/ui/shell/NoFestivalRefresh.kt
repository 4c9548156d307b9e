/*
 * Refreshes the festival list from PackStore and signals completion by resetting a Compose state
 * flag, so any UI observing it updates.
 */
package com.prirator.mirage.ui.shell

import android.util.Log
import androidx.compose.runtime.MutableState
import com.prirator.mirage.data.PackStore
import java.util.concurrent.CancellationException

// Reloads the festival list. Best-effort: a failure is only logged, and the
// "refreshing" flag is always cleared.
suspend fun noFestivalRefresh(packs: PackStore, refreshing: MutableState<Boolean>) {
    try {
        packs.refresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("NoFestivalView", "festival list refresh failed", e)
    } finally {
        // Runs in finally, so the flag resets even when cancellation is rethrown.
        refreshing.value = false
    }
}
