/*
 * Checks that a saved-set toggle made while the server fails stays queued and is posted again by
 * the next sync. The festival's pack pair is written straight to disk at the store's cache version
 * so PackStore finds it locally. SavedSetsSync then runs in its own scope, which is cancelled
 * before the assertions.
 */
package com.prirator.mirage.data

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prirator.mirage.core.Fixtures
import com.prirator.mirage.core.model.SavedSets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SavedSetsSyncTest : ServerCase() {
    private val path = "/v1/festivals/fest/saved-sets"

    @Test fun changesMadeOfflineAreSentOnTheNextSync() = runBlocking {
        val pair = PackPair(Fixtures.pack(), Fixtures.schedule(Fixtures.set("s1", "main", "d1", "12:00")), PackStore.CACHE_VERSION)
        disk.write(PackPair.serializer(), pair, "packs/fest/complete.json")
        val saved = SavedSetsStore(disk)
        // Unconfined: the queue collector is subscribed before the toggle below.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        val sync = SavedSetsSync(api, PackStore(api, disk), saved, scope) { true }
        // Every request on the path gets 503 at first, so the send the toggle triggers fails and
        // its change stays queued.
        routes[path] = { error(503, "unavailable") }
        saved.toggle("fest", "s1")
        // Polls every 10 ms, for up to five seconds, until the failed attempt has reached the
        // server.
        withTimeout(5_000) { while (sent(path).isEmpty()) delay(10) }
        routes[path] = { json(SavedSets.serializer(), SavedSets(listOf("s1"))) }
        sync.sync()
        scope.cancel()
        val posts = sent(path).filter { it.method == "POST" }.map { it.body.readUtf8() }
        // Exactly two POSTs: the failed one from the toggle and the one from sync, whose body
        // still carries the single queued change.
        assertEquals(2, posts.size)
        assertEquals("""{"changes":[{"set_id":"s1","saved":true}]}""", posts.last())
        // After the successful sync the festival's queue is absent or empty, and the saved set
        // matches what the server returned.
        assertNull(saved.queue.value["fest"]?.takeIf { it.isNotEmpty() })
        assertEquals(setOf("s1"), saved.saved.value["fest"])
    }
}
