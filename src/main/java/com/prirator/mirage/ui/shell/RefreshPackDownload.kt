/*
 * Fetches one festival's pack by passing the summary's id and its pack and schedule revisions to
 * PackStore.
 */
package com.prirator.mirage.ui.shell

import android.util.Log
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.data.PackStore
import java.util.concurrent.CancellationException

// Downloads this festival's pack. Best-effort: a failure is only logged.
suspend fun refreshPackDownload(packs: PackStore, f: FestivalSummary) {
    try {
        packs.refresh(f.id, f.packRev, f.scheduleRev)
    } catch (e: CancellationException) {
        // Cancellation still propagates, while other exceptions are logged with the festival id
        // and swallowed, so they never reach the caller.
        throw e
    } catch (e: Exception) {
        Log.w("NoFestivalView", "pack download failed for ${f.id}", e)
    }
}
