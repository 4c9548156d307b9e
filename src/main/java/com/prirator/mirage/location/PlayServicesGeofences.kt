/*
 * The PlayServicesGeofencing that registers wake circles with Play Services' geofencing client.
 * Transitions come back as broadcasts to GeofenceReceiver.
 */
package com.prirator.mirage.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import java.time.Duration
import java.time.Instant

class PlayServicesGeofences(
    private val context: Context,
    private val client: GeofencingClient = LocationServices.getGeofencingClient(context),
) : PlayServicesGeofencing {
    /** Play Services fills in the geofencing extras, so the intent must stay mutable. */
    private val transitions: PendingIntent by lazy {
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, GeofenceReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }

    private fun request(circles: Map<String, WakeCircle>, now: Instant): GeofencingRequest =
        GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(circles.map { (id, circle) ->
                Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(circle.center.lat, circle.center.lon, circle.radiusM.toFloat())
                    .setExpirationDuration(
                        circle.expiresAt?.let { Duration.between(now, it).toMillis().coerceAtLeast(1L) }
                            ?: Geofence.NEVER_EXPIRE,
                    )
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build()
            })
            .build()

    override suspend fun add(circles: Map<String, WakeCircle>, now: Instant) =
        client.addGeofences(request(circles, now), transitions).answer()

    override suspend fun remove(ids: List<String>) = client.removeGeofences(ids).answer()

    override fun addNow(circles: Map<String, WakeCircle>, now: Instant, onSuccess: () -> Unit) {
        client.addGeofences(request(circles, now), transitions)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { Log.w(TAG, "Adding ${circles.size} geofences failed", it) }
    }

    override fun removeNow(ids: List<String>) {
        client.removeGeofences(ids).addOnFailureListener { Log.w(TAG, "Removing geofences failed", it) }
    }

    override fun removeAllNow() {
        client.removeGeofences(transitions).addOnFailureListener { Log.w(TAG, "Removing all geofences failed", it) }
    }

    private companion object {
        const val TAG = "PlayServicesGeofences"
    }
}
