/*
 * Each test signs in a user on the server set up once for the class and triggers one job from its
 * Android entry point: a simulated GPS fix, a geofence broadcast, an alarm's PendingIntent, a
 * push, a new token, a worker run, or a sign-in on a fresh device. It then polls with until for
 * the server's records or the app's state to show the result. Robolectric shadows grant
 * permissions, feed locations and expose the started services, alarms and notifications.
 */
package com.prirator.mirage.background

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.android.gms.location.Geofence
import com.prirator.mirage.background.Background.FESTIVAL
import com.prirator.mirage.background.Background.app
import com.prirator.mirage.background.Background.fix
import com.prirator.mirage.background.Background.geofence
import com.prirator.mirage.background.Background.params
import com.prirator.mirage.background.Background.push
import com.prirator.mirage.background.Background.until
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import com.prirator.mirage.location.LocationForegroundService
import com.prirator.mirage.push.MirageMessagingService
import java.time.Duration
import java.time.Instant
import java.util.UUID
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.prirator.mirage.telemetry.TelemetryUploadWorker
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the app does away from its screens, each job from its Android entry point. */
@RunWith(MirageTestRunner::class)
class BackgroundJobsTest {
    companion object {
        /**
         * As a BeforeClass this runs once before the class's tests, so they share one server; each
         * test signs in under its own name.
         */
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
    }

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Granting goes through the application's shadow, so the app's permission checks pass without
     * a prompt.
     */
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * The server keys traces as "userId|festival"; a user with no trace yields an empty list, not
     * null.
     */
    private fun serverTrace(userId: String) = TestServer.server.read { it.traces["$userId|$FESTIVAL"]?.toList().orEmpty() }

    @Test fun aFixOnTheGroundsIsUploadedAsATraceEvent() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val me = App.signIn("Fix")
        App.launch().use {
            rule.settle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            // The fix at 52.3001, 4.9002 is about 17 m from 52.3, 4.9, the centre used by the
            // geofence helper, so it falls on the grounds.
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(52.3001, 4.9002))
            // Polls the server, not the app, so the test covers the whole path from the location
            // callback to the upload.
            until("the fix reaches the server") { serverTrace(me.id).any { it.kind == "fix" } }
        }
        assertTrue(App.services.location.isOnGrounds.value)
    }

    @Test fun aGeofenceEnterStartsTrackingAndAnExitStopsIt() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        App.signIn("Fence")
        // The geofence is sent only once the seed festival counts as running.
        until("the festival runs") { FESTIVAL in App.services.packs.runningEventIds.value }
        val shadow = shadowOf(app)
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER)
        // nextStartedService takes the next recorded service start off the shadow's list. The loop
        // therefore ends once a start of LocationForegroundService is reached.
        until("tracking starts") { shadow.nextStartedService?.component?.className == LocationForegroundService::class.java.name }
        geofence(Geofence.GEOFENCE_TRANSITION_EXIT)
        // The exit is held until fixes outside, the confirmation gap apart, confirm it.
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Two rounds each advance the looper 21 s and send a fix at 52.32, 4.95, roughly 4 km off
        // the 400 m fence. Fix times come from Instant.now, so the second round first waits 21
        // real seconds; the 30 s timeout covers that wait.
        for (step in 0..1) {
            val next = Instant.now().plusSeconds(21)
            if (step > 0) until("the gap passes", 30_000) { Instant.now().isAfter(next) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
            locations.simulateLocation(fix(52.32, 4.95))
        }
        until("tracking stops") { shadow.nextStoppedService?.component?.className == LocationForegroundService::class.java.name }
    }

    @Test fun aSavedSetGetsAReminderThatPostsItsNotification() {
        App.signIn("Saver")
        until("the pack is loaded") { App.services.packs.pairs.value[FESTIVAL] != null }
        // Takes the earliest set starting more than an hour from now. Sets with no start time drop
        // out, and minBy throws if none qualify.
        val set = App.services.packs.pairs.value[FESTIVAL]!!.schedule.sets
            .filter { it.startsAt?.isAfter(Instant.now().plus(Duration.ofHours(1))) == true }.minBy { it.startsAt!! }
        App.services.savedSets.toggle(FESTIVAL, set.id)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        until("an alarm is set") { alarms.scheduledAlarms.isNotEmpty() }
        // single() requires exactly one alarm. Sending its PendingIntent stands in for the alarm
        // firing.
        alarms.scheduledAlarms.single().operation!!.send()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        until("the reminder is posted") { notifications.allNotifications.isNotEmpty() }
    }

    @Test fun aFriendRequestPushRefreshesFriendshipsAndPostsItsAlert() {
        val me = App.signIn("Pushed")
        // A second account made directly on the server sends a real request, so the push below
        // refers to something the app can fetch.
        val (otherId, token) = TestServer.signIn("g-" + UUID.randomUUID(), "Asker")
        TestServer.call("POST", "/v1/friend-requests", token, buildJsonObject { put("user_id", me.id) })
        push("type" to "friend_request", "user_id" to otherId)
        until("the request shows") { App.services.friendships.friendships.value.incoming.any { it.user.id == otherId } }
        // Exactly one notification is expected: the alert for this request.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test fun aNewPushTokenIsRegisteredWithTheServer() {
        val me = App.signIn("Token")
        // Firebase's token callback is called directly, and the server is then read at once
        // without polling.
        Robolectric.setupService(MirageMessagingService::class.java).onNewToken("fcm-t5")
        assertEquals(me.id, TestServer.server.read { it.devices["fcm-t5"]?.userId })
    }

    @Test fun telemetryQueuedInTheBackgroundIsSentByItsWorker() {
        App.signIn("Counter")
        // The count before logging lets the check below hold whatever earlier tests have sent.
        val before = TestServer.server.read { it.telemetryEvents }
        App.services.telemetry.log("t5_probe")
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TelemetryUploadWorker.WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        // Runs once as WorkManager runs it when a network is connected.
        assertEquals(ListenableWorker.Result.success(), App.await { TelemetryUploadWorker(app, params(work.id)).doWork() })
        assertTrue(TestServer.server.read { it.telemetryEvents } > before)
    }

    @Test fun aTraceOnTheServerIsRestoredOnANewDevice() {
        // A fresh subject gives an account no earlier test used. Passing the same sub to
        // App.signIn below signs the app in as that account.
        val sub = "g-" + UUID.randomUUID()
        val (_, token) = TestServer.signIn(sub, "Returner")
        val event = buildJsonObject {
            put("id", "ev-t5"); put("kind", "fix"); put("at", Instant.now().minusSeconds(600).toString())
            put("lat", 52.3); put("lon", 4.9); put("accuracy_m", 8.0)
        }
        // The event, dated ten minutes ago, goes straight to the server. The app can therefore
        // hold ev-t5 only by fetching it after sign-in.
        TestServer.call("POST", "/v1/festivals/$FESTIVAL/events", token, buildJsonObject { put("events", JsonArray(listOf(event))) })
        App.signIn("Returner", sub)
        until("the trace comes back") { App.services.trace.events(FESTIVAL).any { it.id == "ev-t5" } }
    }
}
