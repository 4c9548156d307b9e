/*
 * Runs one telemetry send through the application's shared services and turns its Boolean outcome
 * into a WorkManager result.
 */
package com.prirator.mirage.telemetry

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prirator.mirage.MirageApplication

/** WorkManager worker that sends queued telemetry. */
class TelemetryUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * A false send returns failure rather than retry, so WorkManager does not run this work again.
     */
    override suspend fun doWork(): Result =
        if ((applicationContext as MirageApplication).services.telemetry.send()) Result.success() else Result.failure()

    companion object {
        const val WORK_NAME = "mirage-telemetry-send"
        const val TAG = "mirage-telemetry"
    }
}
