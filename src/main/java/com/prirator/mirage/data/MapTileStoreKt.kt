@file:JvmName("MapTileStoreKt")

package com.prirator.mirage.data

import android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED

/** Prefetch policy as a pure function: prefetch needs internet, and on a metered
 *  connection it also needs the OS data saver not to block background data
 *  (`RESTRICT_BACKGROUND_STATUS_ENABLED`). */
fun isPrefetchAllowed(
    hasInternet: Boolean,
    isMetered: Boolean,
    restrictBackgroundStatus: Int,
): Boolean = hasInternet && (
    !isMetered || restrictBackgroundStatus != RESTRICT_BACKGROUND_STATUS_ENABLED
)
