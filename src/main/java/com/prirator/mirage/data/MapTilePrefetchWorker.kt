/*
 * Runs map tile prefetch as a WorkManager job and gives callers a scheduler for it. doWork takes
 * the app's shared services and binds their pack and tile-store members to runMapTilePrefetchWork,
 * so that loop needs no Android types. The scheduler enqueues a single named unique job with KEEP,
 * so calling enqueue while a job is pending or running adds nothing. cancel stops the job by the
 * same name.
 *
 * Runs one background prefetch pass through injected functions, so the worker only binds them.
 */
package com.prirator.mirage.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.prirator.mirage.MirageApplication
import com.prirator.mirage.core.model.MapTilesInfo

/** Background prefetch decoupled from the map viewport: recompute the packs, refresh the
 *  tile prefetch policy, then prefetch the active map's tile set while prefetch is allowed.
 *  The work request requires a connected network. */
class MapTilePrefetchWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // This cast throws if the application object is not a MirageApplication.
        val svc = (applicationContext as MirageApplication).services
        return runMapTilePrefetchWork(
            recomputePacks = svc.packs::recompute,
            refreshPolicy = svc.mapTiles::refreshPrefetchPolicy,
            activeTiles = { svc.packs.currentPair.value?.pack?.map?.tiles },
            prefetchAllowed = { svc.mapTiles.prefetchAllowed.value },
            prefetch = svc.mapTiles::prefetch,
        )
    }

    companion object {
        /**
         * enqueue and cancel both use this name, so renaming it leaves jobs enqueued under the old
         * name out of reach of cancel.
         */
        const val WORK_NAME = "map-tiles-prefetch"

        /** The work request; requires a connected network. */
        internal fun buildRequest(): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(MapTilePrefetchWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                ).build()

        fun scheduler(context: Context): MapTilePrefetchScheduler {
            // The application context is held instead of the given context, so the scheduler does
            // not retain a shorter-lived one.
            val app = context.applicationContext
            return object : MapTilePrefetchScheduler {
                override fun enqueue() {
                    WorkManager.getInstance(app).enqueueUniqueWork(
                        WORK_NAME,
                        ExistingWorkPolicy.KEEP,
                        buildRequest(),
                    )
                }

                override fun cancel() {
                    WorkManager.getInstance(app).cancelUniqueWork(WORK_NAME)
                }
            }
        }
    }
}

/** Recompute packs, refresh the prefetch policy, then prefetch the active map's tile set,
 *  repeating while the active tiles change and prefetch stays allowed. */
suspend fun runMapTilePrefetchWork(
    recomputePacks: () -> Unit,
    refreshPolicy: () -> Unit,
    activeTiles: () -> MapTilesInfo?,
    prefetchAllowed: () -> Boolean,
    prefetch: suspend (MapTilesInfo) -> Unit,
): ListenableWorker.Result {
    recomputePacks()
    refreshPolicy()
    var last: MapTilesInfo? = null
    while (true) {
        val tiles = activeTiles() ?: break
        // The loop ends once the tile set matches the one just fetched, so a pack that changes
        // during prefetch gets another pass.
        if (tiles == last || !prefetchAllowed()) break
        prefetch(tiles)
        last = tiles
    }
    return ListenableWorker.Result.success()
}
