/*
 * Clock source giving SystemClock.elapsedRealtime(), the milliseconds since boot including deep
 * sleep.
 */
package com.prirator.mirage

import android.os.SystemClock

private object AppServicesNearbyElapsed : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
