/*
 * Runs the app's location work as a foreground service and reports every step of its life to the
 * application's LocationService. Each start command first checks whether it is a system restart,
 * which arrives with a null intent, and stops at once if that restart is unwanted. Otherwise it
 * builds a low-importance channel and an ongoing notification, promotes itself with the location
 * type, and reports the start with its start id. A refused promotion is reported through refused,
 * and onDestroy reports teardown.
 */
package com.prirator.mirage.location

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.prirator.mirage.MirageApplication
import com.prirator.mirage.R

/**
 * Location-type foreground service. Its start, a refused promotion and its destruction are reported
 * to [LocationService].
 */
class LocationForegroundService : Service() {

    /** Android restarts a killed sticky service with a null intent. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val onRestart = intent == null
        if (onRestart && !location().restarted()) {
            // A system restart that is no longer wanted: stop and don't come back.
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        val channel = NotificationChannel(CHANNEL, "Location", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        // Null when the package has no launch activity; the notification then has no tap action.
        val tap = packageManager.getLaunchIntentForPackage(packageName)?.let { intent ->
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = Notification.Builder(this, CHANNEL)
            .setContentTitle("Mirage")
            .setContentText(location().runningNotice())
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(tap)
            .setOngoing(true)
            .build()
        try {
            // Promotion comes before serviceStarted, so the start is reported only for a service
            // that is already in the foreground.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (thrown: ForegroundServiceStartNotAllowedException) {
            // On a fresh start refused rethrows, so the stopSelfResult and return below run only
            // for a restart.
            refused(thrown, onRestart)
            stopSelfResult(startId)
            return START_NOT_STICKY
        } catch (thrown: SecurityException) {
            refused(thrown, onRestart)
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        location().serviceStarted(this, startId)
        // Sticky means Android recreates the service after killing it and calls back here with a
        // null intent.
        return START_STICKY
    }

    /** A promotion to the foreground that was refused: on a fresh start, report it and rethrow; on a
     *  restart, only report it. */
    private fun refused(thrown: RuntimeException, onRestart: Boolean) {
        if (!onRestart) {
            location().promotionFailed(thrown)
            throw thrown
        }
        location().restartRefused(thrown)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        location().serviceDestroyed(this)
    }

    /**
     * Looked up on every call instead of cached; the cast requires the application object to be a
     * MirageApplication.
     */
    private fun location(): LocationService = (application as MirageApplication).services.location

    private companion object {
        const val CHANNEL = "location"
        /**
         * Must be non-zero, since startForeground rejects an id of 0.
         */
        const val NOTIFICATION_ID = 1
    }
}
