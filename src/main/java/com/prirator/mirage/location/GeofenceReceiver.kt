/*
 * Turns a Google Play geofence broadcast into an enter or exit call on the app's location service,
 * then asks the services to retry a pending registration. If the event carries an error, only
 * geofenceError is called, and transitions other than enter or exit are ignored. The work runs in
 * a coroutine on the main dispatcher, and goAsync keeps the broadcast open until that coroutine
 * finishes.
 */
package com.prirator.mirage.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.prirator.mirage.MirageApplication
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Forwards Google Play geofence transitions to [LocationService]. **/
class GeofenceReceiver : BroadcastReceiver() {
    @Suppress("TooGenericExceptionCaught")  // any failure is logged; the broadcast is always finished
    override fun onReceive(context: Context, intent: Intent) {
        // A null event means the intent holds no geofencing data, so nothing is done.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        val services = (context.applicationContext as MirageApplication).services
        val location = services.location
        if (event.hasError()) {
            location.geofenceError(event.errorCode)
            return
        }
        val inside = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> true
            Geofence.GEOFENCE_TRANSITION_EXIT -> false
            else -> return
        }
        val identifiers = event.triggeringGeofences.orEmpty().map { it.requestId }
        // goAsync must be called before onReceive returns, and the finally block calls finish on
        // success, failure or cancellation.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                location.regionChanged(identifiers, inside)
                services.retryPendingRegistration()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                Log.w(TAG, "Geofence transition failed", error)
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        const val TAG = "GeofenceReceiver"
    }
}
