/*
 * Drives the app's background entry points the way the system would: workers are run directly with
 * doWork, geofence transitions and location fixes are simulated, the foreground service is built
 * with Robolectric, and the uncaught-exception handler and network callbacks are invoked by hand.
 * Robolectric shadows set system state such as permissions, network capabilities, the main looper
 * and the queues of started and stopped services. Results are read from the services, WorkManager,
 * the notifications list or the telemetry queue file. Tests that need the UI running wrap their
 * steps in App.launch with the empty compose rule and settle it before and after acting.
 */
package com.prirator.mirage.background

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.location.Geofence
import com.prirator.mirage.background.Background.FESTIVAL
import com.prirator.mirage.background.Background.app
import com.prirator.mirage.background.Background.event
import com.prirator.mirage.background.Background.fix
import com.prirator.mirage.background.Background.geofence
import com.prirator.mirage.background.Background.notifications
import com.prirator.mirage.background.Background.params
import com.prirator.mirage.background.Background.str
import com.prirator.mirage.background.Background.token
import com.prirator.mirage.background.Background.until
import com.prirator.mirage.data.MapTilePrefetchWorker
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import com.prirator.mirage.location.LocationForegroundService
import com.prirator.mirage.location.TrackingCheckWorker
import com.prirator.mirage.stub.StubServer
import com.prirator.mirage.telemetry.TelemetryQueue
import java.io.File
import java.net.URI
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The workers, receivers and the foreground service, each from its Android entry point. */
@RunWith(MirageTestRunner::class)
class SystemJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
    }

    /**
     * The rule sets no content itself; App.launch supplies the UI in the tests that need one.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val services get() = App.services
    /**
     * Grants the given permissions through the shadow application, so later permission checks
     * pass.
     */
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)
    /**
     * Reads the telemetry queue file again on each call and keeps only events with the given name,
     * so repeated calls also see events added since.
     */
    private fun telemetry(name: String) = TelemetryQueue(File(app.filesDir, "telemetry/queue.json")).read().filter { it.name == name }

    /** The default network becomes metered or not, with Data Saver on, as the system reports it. */
    private fun network(unmetered: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Fresh capabilities with internet access; the not-metered flag is added only when asked
        // for.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Data Saver is enabled on both calls, so the only difference between them is the metered
        // flag.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
    }

    @Test fun theTilePrefetchWorkerHasNoRemoteTilesToFetchAndFollowsTheMeteringRule() {
        App.signIn("Tiler")
        until("the pack is shown") { services.packs.currentPair.value?.pack?.id == FESTIVAL }
        // The festival pack has no tile source, which is the no-remote-tiles case this test
        // covers.
        assertNull(services.packs.currentPair.value!!.pack.map?.tiles)
        App.launch().use { rule.settle(1000) }
        // Idles the main looper so any work scheduled by the launch gets enqueued before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // No unique prefetch work may have been scheduled for this pack.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(MapTilePrefetchWorker.WORK_NAME).get().isEmpty())
        network(unmetered = false)
        // The worker still returns success on a metered network; prefetchAllowed records the
        // metering decision, false here and true after the switch below.
        assertEquals(ListenableWorker.Result.success(), App.await { MapTilePrefetchWorker(app, params()).doWork() })
        assertFalse(services.mapTiles.prefetchAllowed.value)
        network(unmetered = true)
        assertEquals(ListenableWorker.Result.success(), App.await { MapTilePrefetchWorker(app, params()).doWork() })
        assertTrue(services.mapTiles.prefetchAllowed.value)
    }

    @Test fun enteringAnEventPostsTheInsideNotice() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val me = App.signIn("Insider")
        // The signed-in user hosts an event that began ten minutes ago, so it is already running.
        val id = event(token(me), "Dune Supper", Instant.now().minusSeconds(600)).str("id")
        App.await { services.gatherings.refresh() }
        // Both conditions are needed: the event must be running and its pack must be loaded.
        until("the event runs") { id in services.packs.runningEventIds.value && services.packs.pairs.value[id] != null }
        App.launch().use {
            rule.settle()
            // Two rounds, each advancing the main looper six seconds, sleeping one real second for
            // background threads, then simulating a fix at the test coordinates.
            for (step in 0..1) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
                Thread.sleep(1000)
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(52.3001, 4.9002))
            }
            until("the notice is posted") { notifications.any { it.channelId == "events" } }
        }
        // The notice on the events channel names the event.
        assertEquals("You're at Dune Supper.", notifications.single { it.channelId == "events" }.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun theTrackingServiceShowsItsOngoingNoticeAndDropsAnUnwantedRestart() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        App.signIn("Tracked")
        until("the festival runs") { FESTIVAL in services.packs.runningEventIds.value }
        // Built without an intent, which is how the system restarts a sticky service.
        val restart = Robolectric.buildService(LocationForegroundService::class.java, null).create()
        // The restart is refused: START_NOT_STICKY is returned, and the next line shows the
        // service stopped itself with start id 1.
        assertEquals(Service.START_NOT_STICKY, restart.get().onStartCommand(null, 0, 1))
        assertTrue(shadowOf(restart.get()).stopSelfResultId == 1)
        // A geofence enter event is what starts tracking.
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER)
        var start: Intent? = null
        // nextStartedService removes the intent from the queue, so it is kept in start inside the
        // loop for the service build below.
        until("tracking starts") { start = shadowOf(app).nextStartedService; start?.component?.className == LocationForegroundService::class.java.name }
        // Started with the captured intent and start id 2, so it is a real start rather than the
        // restart above.
        val service = Robolectric.buildService(LocationForegroundService::class.java, start).create().startCommand(0, 2).get()
        val notice = shadowOf(service).lastForegroundNotification
        // The foreground notification carries the ongoing flag.
        assertTrue(notice.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Sharing your location at Mirage Fields", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun aRefusedPromotionIsReportedAndTheNextWakeStartsAgain() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        App.signIn("Refused")
        until("the festival runs") { FESTIVAL in services.packs.runningEventIds.value }
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER)
        var start: Intent? = null
        until("tracking starts") { start = shadowOf(app).nextStartedService; start != null }
        val service = Robolectric.buildService(LocationForegroundService::class.java, start).create()
        // Makes startForeground throw, as the system does when a background start is not allowed.
        shadowOf(service.get()).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("refused"))
        // The exception comes back out of onStartCommand.
        assertThrows(ForegroundServiceStartNotAllowedException::class.java) { service.startCommand(0, 1) }
        // The refusal is written to the location log.
        assertTrue(services.location.log.read().any { "promotion failed" in it })
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER)
        // A second enter event starts the service again, so the refusal leaves nothing behind that
        // blocks later starts.
        until("tracking starts again") { shadowOf(app).nextStartedService != null }
    }

    @Test fun thePeriodicTrackingCheckStopsTrackingOnceBackgroundAccessIsGone() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        App.signIn("Checked")
        until("the festival runs") { FESTIVAL in services.packs.runningEventIds.value }
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER)
        until("tracking starts") { shadowOf(app).nextStartedService?.component?.className == LocationForegroundService::class.java.name }
        // Starting tracking also enqueues one unique periodic check, repeating every 15 minutes.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TrackingCheckWorker.NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(Duration.ofMinutes(15).toMillis(), work.periodicityInfo!!.repeatIntervalMillis)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The check is run with the scheduled work's id after background access is revoked; it
        // still reports success.
        assertEquals(ListenableWorker.Result.success(), App.await { TrackingCheckWorker(app, params(work.id)).doWork() })
        // The check's result is a stop request for the foreground service.
        until("tracking stops") { shadowOf(app).nextStoppedService?.component?.className == LocationForegroundService::class.java.name }
    }

    @Test fun aCrashIsReportedOnceAtTheNextLaunch() {
        App.signIn("Crasher")
        val crash = IllegalStateException("boom")
        // Calls the installed default handler directly, as a crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        // The next process start runs the launch work again (MirageApplication.onCreate).
        services.launch()
        // Two launches, but single() below proves the crash is reported only once.
        services.launch()
        val reported = telemetry("crash").single()
        assertEquals("exception", reported.props["kind"]!!.content)
        // detail begins with the exception class, followed by this test class as the throwing
        // site.
        assertTrue(reported.props["detail"]!!.content.startsWith("java.lang.IllegalStateException at " + javaClass.name))
        // A process that dies in the foreground leaves its running marker behind.
        App.launch().use {
            rule.settle(500)
            // Launching again while the first launch's marker is still present is reported as
            // unclean_exit.
            services.launch()
            assertEquals("unclean_exit", telemetry("crash").last().props["kind"]!!.content)
        }
    }

    /** The server goes away while a set is saved in front of the user, then the network comes back. */
    @Test fun aReconnectRetriesAPendingPushRegistrationAndSendsTheSetsSavedOffline() {
        val me = App.signIn("Offline")
        // Counts push_register errors; a lambda, so each call reads the current telemetry.
        val registrations = { telemetry("error").count { it.props["kind"]?.content == "push_register" } }
        // Waits until at least one registration attempt has failed.
        until("the registration fails") { registrations() > 0 }
        val old = TestServer.server
        // The replacement server reuses this port, so the address the app was given still reaches
        // it.
        val port = URI(old.baseUrl).port
        App.launch().use {
            rule.settle(3000)
            old.stop()
            // The set is toggled while the server is down, so it can only reach the server after
            // the reconnect.
            services.savedSets.toggle(FESTIVAL, "s-101"); rule.settle(1000)
            // A new server on the same port with the same data and seed directories.
            val back = StubServer(port, old.dataDir, old.seedDir).also { it.start() }
            try {
                val failures = registrations()
                val cm = app.getSystemService(ConnectivityManager::class.java)!!
                // Sends onAvailable to every registered network callback, as a reconnect would.
                shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
                until("it is retried") { registrations() > failures }
                // The server stores saved sets under the key made of the user id, a bar, and the
                // festival id.
                until("the saved set reaches the server") { back.read { it.saved["${me.id}|$FESTIVAL"]?.setIds?.toList() } == listOf("s-101") }
            } finally {
                // Puts the original server and its system property back for the tests that follow.
                back.stop(); old.start(); System.setProperty("mirage.server", old.baseUrl)
            }
        }
    }
}
