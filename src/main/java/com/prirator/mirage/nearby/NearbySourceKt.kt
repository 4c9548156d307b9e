/*
 * Wraps Bluetooth calls so that an adapter switched off mid-call, or a missing permission, becomes
 * a logged warning and a null result instead of a thrown exception.
 */
@file:JvmName("NearbySourceKt")

package com.prirator.mirage.nearby

import android.util.Log

/**
 * Runs a Bluetooth call, logging and returning null if the adapter went off underneath it or a
 * Bluetooth permission is missing.
 */
internal inline fun <T> radio(what: String, block: () -> T?): T? {
    // Other exceptions pass through unchanged. Because the function is inline, block may call
    // suspend functions when the caller can.
    return try {
        block()
    } catch (e: IllegalStateException) {
        Log.w("Nearby", "$what: Bluetooth went off", e); null
    } catch (e: SecurityException) {
        Log.w("Nearby", "$what: Bluetooth permission denied", e); null
    }
}
