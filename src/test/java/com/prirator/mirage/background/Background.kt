package com.prirator.mirage.background

import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Parcel
import android.os.SystemClock
import com.google.android.gms.location.Geofence
import com.prirator.mirage.location.GeofenceReceiver
import android.os.Looper
import androidx.work.Data
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.messaging.RemoteMessage
import com.prirator.mirage.core.model.Me
import com.prirator.mirage.host.App
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.push.MirageMessagingService
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the background tests share: waiting on the app, delivering a push, running a worker. */
object Background {
    const val FESTIVAL = "mirage-fields"
    val app get() = App.application

    /** Keeps the main looper turning (its clock held) until [done] holds. */
    fun until(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "never: $what; log=" + App.services.location.log.read().takeLast(20) }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A data message as Firebase hands it to the app's messaging service. */
    fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.setupService(MirageMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        shadowOf(Looper.getMainLooper()).idle()
    }

    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Parameters as WorkManager builds them for a run of work [id] (work-testing is not on the class path). */
    fun params(id: UUID = UUID.randomUUID()): WorkerParameters {
        val executor = Executors.newSingleThreadExecutor()
        return WorkerParameters(id, Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor), (WorkManager.getInstance(app) as WorkManagerImpl).configuration.workerFactory,
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
    }

    /** The app user's bearer token, as the server holds it. */
    fun token(me: Me): String = TestServer.server.read { s -> s.tokens.entries.last { it.value == me.id }.key }

    /** A timed event on the seed festival's grounds, made by the holder of [token]. */
    fun event(token: String, name: String, starts: Instant, invite: String? = null): JsonObject =
        TestServer.call("POST", "/v1/gatherings", token, buildJsonObject {
            put("request_id", UUID.randomUUID().toString()); put("name", name); put("always_on", false)
            put("starts_at", starts.toString()); put("ends_at", starts.plusSeconds(4 * 3600).toString())
            put("area", buildJsonObject {
                put("circle", buildJsonObject { put("center", buildJsonObject { put("lat", 52.3); put("lon", 4.9) }); put("radius_m", 300) })
            })
            if (invite != null) put("invite", buildJsonObject { put("user_ids", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive(invite)) }) })
        })

    /** A fix as the GPS delivers it. */
    fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 10f
        time = Instant.now().toEpochMilli(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** A geofence transition of the seed festival, as Play Services sends it to GeofenceReceiver. */
    fun geofence(transition: Int) {
        val fence = Geofence.Builder().setRequestId("festival:$FESTIVAL").setCircularRegion(52.3, 4.9, 400f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()
        val parcel = Parcel.obtain()
        (fence as android.os.Parcelable).writeToParcel(parcel, 0)
        val bytes = parcel.marshall().also { parcel.recycle() }
        app.sendBroadcast(Intent(app, GeofenceReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
            .putExtra("com.google.android.location.intent.extra.triggering_location", fix(52.3, 4.9)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun JsonObject.str(key: String) = get(key)!!.jsonPrimitive.content
}
