/*
 * Builds a map from key to MeResult by pairing each pack pair with its trace events and loading
 * photo items for the pack's time window. Keys with no events are left out of the result. As a
 * side effect, the photo items chosen for each key are written into the caller's mutable items
 * map.
 */
package com.prirator.mirage

import com.prirator.mirage.core.PhotoItem
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.data.PackPair
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

private class AppServicesRecomputeResults(
    private val pairs: Map<String, PackPair>,
    private val events: Map<String, List<TraceEvent>>,
    private val services: AppServices,
    private val items: MutableMap<String, List<PhotoItem>>,
    private val scanPhotos: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope): Map<String, MeResult> =
        pairs.mapNotNull { entry ->
            val key = entry.key
            val pair = entry.value
            // A key missing from events is treated the same as one with an empty list.
            val evs = events[key].orEmpty()
            if (evs.isEmpty()) return@mapNotNull null
            // Reuse cached photo items unless a rescan is requested.
            val photoItems = services.photoItems[key]?.takeIf { !scanPhotos }
                ?: services.photos.items(pair.pack.startsAt, pair.pack.endsAt ?: Instant.now())
            // Written even when the cached list is reused, so items gets exactly one entry for
            // each key in the result.
            items[key] = photoItems
            key to services.meResult(key, pair, evs, photoItems)
        }.toMap()
}
