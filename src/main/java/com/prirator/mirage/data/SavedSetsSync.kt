/*
 * Keeps each festival's saved sets in step with the server, driven by the store flows. Two
 * collectors start at construction. One uploads queued changes when the queue changes. The other
 * watches pack changes: it pulls a festival's saved sets when the festival first appears, or
 * records chosen sets that a new pack dropped. All server work for a festival runs through
 * quietly, one job at a time, and results are applied only if api.token is unchanged since the
 * request began.
 */
package com.prirator.mirage.data

import android.util.Log
import com.prirator.mirage.core.logic.ScheduleIndex
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps a festival's saved sets in step with the server: queued differences
 * go up, and the server's saved sets come back.
 */
class SavedSetsSync(
  private val api: ApiClient,
  private val packs: PackStore,
  private val saved: SavedSetsStore,
  private val scope: CoroutineScope,
  /** Asked before requests to the server; no request is made while it is false. */
  private val mayRequest: () -> Boolean,
) {
  /**
   * One mutex per festival id, created on first use and never removed; the map itself is guarded
   * in lockFor.
   */
  private val locks = mutableMapOf<String, Mutex>()

  init {
    /**
     * Sends the queued changes of every festival whenever the queue changes;
     * the queue's current value at start is skipped.
     */
    scope.launch {
      saved.queue
        .drop(1)
        .collect { queue ->
          if (!mayRequest()) return@collect
          // Festivals are sent one after another inside the collector, so a later queue value
          // waits until these sends finish.
          queue.keys.forEach { festivalId -> quietly(festivalId) { send(festivalId) } }
        }
    }
    /**
     * Pulls the saved sets of festivals that newly appear among the packs,
     * and records chosen sets removed when a festival's pack changes.
     */
    scope.launch {
      var known: Map<String, PackPair>? = null
      packs.pairs.collect { latest ->
        val previous = known
        known = latest
        // The first value is only remembered for comparison.
        if (previous == null) return@collect
        latest.forEach { (festivalId, pair) ->
          val from = previous[festivalId]
          if (from == null) {
            // The festival just arrived.
            if (mayRequest()) scope.launch { quietly(festivalId) { read(festivalId) } }
            return@forEach
          }
          // Only festivals in latest are visited, so a festival that disappears from the packs
          // triggers nothing.
          if (from == pair) return@forEach
          recordRemoved(festivalId, from, pair)
        }
      }
    }
  }

  /** Pushes any queued deltas to the server. */
  fun sendQueued() {
    if (!mayRequest()) return
    saved.queue.value.keys.forEach { festivalId -> scope.launch { quietly(festivalId) { send(festivalId) } } }
  }

  /** Sends and then reads the saved sets of every known festival. */
  suspend fun sync() {
    // Unlike sendQueued, this does not check mayRequest. Sending first means the read reflects
    // what was just uploaded.
    packs.pairs.value.keys.forEach { festivalId ->
      quietly(festivalId) {
        send(festivalId)
        read(festivalId)
      }
    }
  }

  /**
   * Runs [work] under the festival's lock; failures other than cancellation
   * are logged and swallowed.
   */
  private suspend fun quietly(
    festivalId: String,
    work: suspend () -> Unit,
  ) {
    try {
      val lock = lockFor(festivalId)
      lock.withLock { work() }
    } catch (e: CancellationException) {
      // Rethrown so that cancelling the coroutine still stops it instead of being logged as a sync
      // failure.
      throw e
    } catch (e: Exception) {
      val reason = if (e is ApiError) "${e.status} ${e.code}" else e.javaClass.simpleName
      Log.w(TAG, "Saved sets of $festivalId not synced: $reason")
    }
  }

  private suspend fun send(festivalId: String) {
    val delta = saved.queue.value[festivalId] ?: return
    val session = api.token
    val server = api.sendSavedSets(festivalId, delta)
    synchronized(saved) {
      // If the token changed while the request was in flight, the answer belongs to the earlier
      // session and is dropped.
      if (api.token == session) saved.answered(festivalId, delta, server)
    }
  }

  private suspend fun read(festivalId: String) {
    val session = api.token
    val etag = saved.etag(festivalId)
    val fetched = api.savedSets(festivalId, etag)
    // Any result other than Fresh leaves the store untouched.
    if (fetched !is Fetched.Fresh) return
    synchronized(saved) {
      if (api.token == session) saved.fetched(festivalId, fetched.value, fetched.etag)
    }
  }

  /**
   * Records the sets chosen by the user that are gone from the festival's
   * schedule after a pack change, by id and title.
   */
  private fun recordRemoved(
    festivalId: String,
    from: PackPair,
    to: PackPair,
  ) {
    val chosen = saved.saved.value[festivalId].orEmpty()
    if (chosen.isEmpty()) return
    val stillThere = ScheduleIndex(to.pack, to.schedule).allSets.map { it.id }.toHashSet()
    val removed =
      ScheduleIndex(from.pack, from.schedule).allSets.filter {
        // With chosen {a, b}, an old schedule of a, b, c and a new one of a, c, only b is
        // recorded, with its title from the old schedule.
        it.id in chosen && it.id !in stillThere
      }
    if (removed.isEmpty()) return
    saved.addRemoved(festivalId, removed.associate { it.id to it.title })
  }

  private fun lockFor(festivalId: String): Mutex =
    synchronized(locks) { locks.getOrPut(festivalId) { Mutex() } }

  private companion object {
    const val TAG = "SavedSetsSync"
  }
}
