/*
 * Hands out the nearby source by delegating to the services' Bluetooth source.
 */
package com.prirator.mirage.nearby

import android.content.Context
import android.content.Intent
import com.prirator.mirage.AppServices

/** Chooses the [NearbySource] to use; currently always the Bluetooth one from [AppServices]. */
object NearbySourceFactory {
    fun create(context: Context, intent: Intent, services: AppServices): NearbySource =
        services.bluetoothNearbySource()
}
