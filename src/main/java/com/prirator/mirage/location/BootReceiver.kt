/*
 * Play Services drops every geofence on reboot and on an app update: both deliveries ask the
 * location service to repair tracking, which registers the geofences afresh.
 */
package com.prirator.mirage.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.prirator.mirage.MirageApplication

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val source = when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> RepairSource.BOOT
            Intent.ACTION_MY_PACKAGE_REPLACED -> RepairSource.PACKAGE_REPLACED
            else -> return
        }
        (context.applicationContext as MirageApplication).services.location.ensureTracking(source)
    }
}
