/*
 * Exemption from battery optimisation, so background tracking isn't put to sleep.
 */
package com.prirator.mirage.location

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BatteryExemption {
    /**
     * Text naming the option to pick when a settings list opens instead of the system dialog; null,
     * since [requestIntent] opens the system dialog.
     */
    val choice: String? = null

    /** True while the app is still subject to battery optimisation. */
    fun shouldAsk(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) != true

    /** The system dialog that asks to exempt this app. */
    fun requestIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
}
