/*
 * Keeps a per-festival store of friends' saved sets current by fetching on three triggers:
 * festivals newly added to the pack store's pair set, an explicit sync over all pairs, and a feed
 * tag that differs from the stored ETag. Every fetch goes through quietly, which serializes work
 * per festival with a Mutex and logs failures. The fetch itself is read, which sends the stored
 * ETag and writes only fresh results whose token is unchanged. Gathering ids are never fetched.
 */
package com.prirator.mirage.data

import android.util.Log
import com.prirator.mirage.core.isGatheringId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fetches the sets friends have saved, for every festival you're paired for.
 *
 * Refresh is passive: [pollSeen] fetches when a feed's friend-sets tag moves, and a
 * newly paired festival is fetched when the pair set changes. No timer. Failures land
 * in the log only.
 */
class FriendsSavedSetsSync(
    private val api: ApiClient,
    private val packs: PackStore,
    private val store: FriendsSavedSetsStore,
    private val scope: CoroutineScope,
    /** Whether requests may be made right now. */
    private val mayRequest: () -> Boolean,
) {
    /**
     * One Mutex per festival id, created lazily by lockFor and never removed. The map is only
     * touched inside synchronized(locks), since lockFor can be called from concurrent coroutines.
     */
    private val locks = mutableMapOf<String, Mutex>()

    /** Fetch friends' saved sets for festivals newly added to the pair set. */
    init {
        scope.launch {
            // The first emission only records the current set; later emissions fire
            // for the pairs added since the previous one.
            var previous: Set<String>? = null
            packs.pairs.collect { pairs ->
                val before = previous
                // previous is updated before the mayRequest check, so pairs added while requests
                // are disallowed are never fetched by this collector. For example, with before {a}
                // and pairs {a,b} while mayRequest is false, previous becomes {a,b} and b is
                // skipped; a later {a,b,c} fetches only c.
                previous = pairs.keys
                if (before != null && mayRequest()) {
                    (pairs.keys - before).forEach { festivalId ->
                        if (!isGatheringId(festivalId)) scope.launch { quietly(festivalId) { read(festivalId) } }
                    }
                }
            }
        }
    }

    /** Refresh friends' saved sets of every paired festival (ETag-conditional). */
    suspend fun sync() {
        packs.pairs.value.keys.forEach { festivalId ->
            // Gatherings are skipped.
            if (!isGatheringId(festivalId)) quietly(festivalId) { read(festivalId) }
        }
    }

    /** A feed advanced: fetch only when the friend-sets tag differs from the stored ETag. */
    fun pollSeen(festivalId: String, tag: String?) {
        // This cheap pre-check avoids launching a coroutine when the tag already matches.
        if (tag == null || tag == store.etag(festivalId) || !mayRequest()) return
        // The tag is checked again under the festival lock: if two polls race with the same tag,
        // the second finds the ETag already stored by the first and skips the request.
        scope.launch { quietly(festivalId) { if (tag != store.etag(festivalId)) read(festivalId) } }
    }

    private suspend fun quietly(festivalId: String, work: suspend () -> Unit) {
        // Work is serialized per festival. One failing festival must not stop the
        // others, so failures are only logged; cancellation still propagates.
        try {
            lockFor(festivalId).withLock { work() }
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; the generic Exception catch below
            // would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // Only status and code are logged, not the server's detail string.
            val detail = (e as? ApiError)?.let { "${it.status} ${it.code}" } ?: e.javaClass.simpleName
            Log.w(TAG, "Friends' saved sets of $festivalId not read: $detail")
        }
    }

    /** Captures the token before the fetch and re-checks it under the store lock:
     *  a response fetched under a token that has since changed must not land in
     *  the store. */
    private suspend fun read(festivalId: String) {
        val startedToken = api.token
        val sent = store.etag(festivalId)
        val fetched = api.friendsSavedSets(festivalId, sent)
        if (fetched !is Fetched.Fresh) return // Unchanged: the stored copy stands.
        synchronized(store) {
            if (api.token == startedToken) {
                store.fetched(festivalId, fetched.value, fetched.etag)
            }
        }
    }

    private fun lockFor(festivalId: String): Mutex = synchronized(locks) {
        // getOrPut runs under the map lock, so concurrent callers for one festival always receive
        // the same Mutex.
        locks.getOrPut(festivalId) { Mutex() }
    }

    private companion object {
        const val TAG = "FriendsSavedSetsSync"
    }
}
