/*
 * Runs PackStore against the mock server in three cases. Conditional refetches echo the stored
 * ETags. A resync error on schedule changes falls back to a full schedule. A pack is kept only
 * after all of its assets arrive. Each test serves a pack and a schedule through routes,
 * refreshes, and then reads the store's pairs flow, in one case through a second store opened over
 * the same disk to see what was persisted.
 */
package com.prirator.mirage.data

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prirator.mirage.core.Fixtures
import com.prirator.mirage.core.model.Asset
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PackStoreTest : ServerCase() {
    private val packPath = "/v1/festivals/fest/pack"
    private val schedulePath = "/v1/festivals/fest/schedule"
    private val changesPath = "/v1/festivals/fest/schedule/changes"

    /**
     * The set id is "s" plus the revision, so the resync test can tell revision 1's "s1" from
     * revision 2's "s2" by looking at the stored sets.
     */
    private fun schedule(rev: Int) =
        Fixtures.schedule(Fixtures.set("s$rev", "main", "d1", "12:00", "13:00")).copy(scheduleRev = rev)

    /**
     * Both routes answer with fixed ETags, "p1" for the pack and "s1" for the schedule, which the
     * first test expects echoed back in If-None-Match.
     */
    private fun serve(pack: Pack, schedule: Schedule) {
        routes[packPath] = { json(Pack.serializer(), pack, "\"p1\"") }
        routes[schedulePath] = { json(Schedule.serializer(), schedule, "\"s1\"") }
    }

    @Test fun aConditionalFetchSendsIfNoneMatchAndTakes304AsUnchanged() = runBlocking {
        serve(Fixtures.pack(), schedule(1))
        val store = PackStore(api, disk)
        store.refresh("fest", 1, 1)
        val stored = store.pairs.value["fest"]
        routes[packPath] = { MockResponse().setResponseCode(304) }
        routes[schedulePath] = { MockResponse().setResponseCode(304) }
        // With 304 on both routes, the stored pair must come out equal to the one captured before,
        // and the headers checked below come from the first fetch's ETags.
        store.refetch("fest")
        assertEquals("\"p1\"", sent(packPath).last().getHeader("If-None-Match"))
        assertEquals("\"s1\"", sent(schedulePath).last().getHeader("If-None-Match"))
        assertEquals(stored, store.pairs.value["fest"])
    }

    @Test fun scheduleChangesAnsweredResyncFallBackToTheFullSchedule() = runBlocking {
        serve(Fixtures.pack(), schedule(1))
        val store = PackStore(api, disk)
        store.refresh("fest", 1, 1)
        serve(Fixtures.pack(), schedule(2))
        routes[changesPath] = { error(410, "resync") }
        // The last argument goes from 1 to 2, and the store then asks for changes with since=1,
        // the revision it already holds.
        store.refresh("fest", 1, 2)
        assertEquals("1", sent(changesPath).single().requestUrl!!.queryParameter("since"))
        // The fallback full fetch must be unconditional; with the stored ETag a 304 could keep
        // revision 1.
        assertNull(sent(schedulePath).last().getHeader("If-None-Match"))
        assertEquals(listOf("s2"), store.pairs.value["fest"]!!.schedule.sets.map { it.id })
    }

    @Test fun aPackIsKeptOnlyWhenEveryAssetDownloaded() = runBlocking {
        val art = server.url("/media/f/art.png").toString()
        val map = server.url("/media/f/map.png").toString()
        serve(Fixtures.pack().copy(assets = listOf(Asset(art, 3), Asset(map, 3))), schedule(1))
        routes["/media/f/art.png"] = { MockResponse().setBody("art") }
        val store = PackStore(api, disk)
        // Only art.png has a route, so map.png gets the dispatcher's 404 and the refresh is
        // expected to fail; runCatching keeps the test going.
        runCatching { store.refresh("fest", 1, 1) }
        assertNull(store.pairs.value["fest"])
        // A fresh store over the same disk sees nothing either, so the partly downloaded pack was
        // never written out.
        assertNull(PackStore(api, disk).pairs.value["fest"])
        routes["/media/f/map.png"] = { MockResponse().setBody("map") }
        // Once map.png is served, the same store completes, and assetFile maps the asset URL to a
        // local file holding the served bytes.
        store.refresh("fest", 1, 1)
        assertNotNull(store.pairs.value["fest"])
        assertEquals("map", store.assetFile(map)!!.readText())
    }
}
