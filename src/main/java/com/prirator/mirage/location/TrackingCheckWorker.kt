/*
 * A WorkManager coroutine worker that, on each run, first asks the app's location service to
 * ensure tracking and then retries any pending registration, always reporting success afterwards.
 */
package com.prirator.mirage.location

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prirator.mirage.MirageApplication

/** Re-asserts location tracking and retries any pending registration. */
class TrackingCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Casting applicationContext requires the app's Application class to be MirageApplication;
        // any other application class makes this cast throw.
        val s = (applicationContext as MirageApplication).services
        s.location.ensureTracking("worker")
        s.retryPendingRegistration()
        return Result.success()
    }

    companion object { const val NAME = "tracking-check" }
}
