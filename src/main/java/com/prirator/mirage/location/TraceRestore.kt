/*
 * Restores each started festival's server trace into the TraceStore at most once per account,
 * keeping the restored festival ids in a JSON blob through Disk. restore reads that blob, fetches
 * and merges each eligible festival, and rewrites the blob after every success; forget drops it.
 */
package com.prirator.mirage.location

import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.data.Disk
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/** Pulls the server trace of every festival that has started and remembers on disk which
 * festivals were already restored, so they are not pulled again. */
class TraceRestore(
    private val api: ApiClient,
    private val trace: TraceStore,
    private val disk: Disk,
) {
    /**
     * The account field lets a blob written for one account be ignored after switching to another.
     */
    @Serializable
    private data class Restored(val account: String, val festivals: Set<String>)

    /** @param startOf when a festival counts as started; only festivals started by [now] are restored.
     * @param failures collects the errors of festivals whose restore failed. */
    suspend fun restore(
        account: String?,
        festivals: List<FestivalSummary>,
        startOf: (FestivalSummary) -> Instant,
        now: Instant,
        failures: MutableList<Throwable>,
    ) {
        /**
         * With no account, nothing is read, fetched or written.
         */
        if (account == null) return
        withContext(Dispatchers.IO) {
            // A blob's ids only count for the account they were pulled for.
            var restored = disk.readOrNull(Restored.serializer(), PATH)
                ?.takeIf { it.account == account }?.festivals ?: emptySet()

            // Festivals already in the blob or starting after now are skipped; a start exactly
            // equal to now counts as started.
            for (festival in festivals.filter { it.id !in restored && startOf(it) <= now }) {
                try {
                    trace.merge(api.trace(festival.id).events, festival.id)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a cancelled coroutine stops the loop instead of
                    // being recorded as a failed festival.
                    throw e
                } catch (e: Exception) {
                    failures += e
                    // Skipping the id update leaves the festival unrestored, so the next restore
                    // fetches it again; merge's id dedupe keeps a repeated pull from duplicating
                    // events.
                    continue
                }
                restored = restored + festival.id
                // Per festival, not once at the end: a failure on a later fetch must not
                // forget that the earlier ones' events are already here.
                disk.write(Restored.serializer(), Restored(account, restored), PATH)
            }
        }
    }

    /** The blob stores ids, not events — once it's gone, every started festival is fetched again. */
    fun forget() {
        disk.remove(PATH)
    }

    private companion object {
        /**
         * Relative name handed to Disk; forget and restore must use the same one.
         */
        const val PATH = "trace-restored.json"
    }
}
