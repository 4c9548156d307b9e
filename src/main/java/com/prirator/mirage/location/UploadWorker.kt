/*
 * A WorkManager coroutine worker that reads a festival id from its input data and passes it to the
 * app's uploader, turning the uploader's boolean result into success or failure.
 */
package com.prirator.mirage.location

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prirator.mirage.MirageApplication

/**
 * Background uploader for the festival given in the input data. Fails when
 * no festival id is given or the upload does not succeed.
 */
class UploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing id fails at once, before the services are looked up, so no upload is
        // attempted.
        val fid = inputData.getString(FESTIVAL_ID) ?: return Result.failure()
        val svc = (applicationContext as MirageApplication).services
        val uploader = svc.uploader
        val ok = uploader.upload(fid)
        return if (ok) Result.success() else Result.failure()
    }

    companion object {
        const val TAG = "mirage-events"
        const val FESTIVAL_ID = "festival_id"
    }
}
