/*
 * Works out whether nearby features can run, and publishes the answer as a boolean on allowed. The
 * value is recomputed only by refresh, which reads the package manager, the permission checks and
 * the Bluetooth adapter. watch registers a receiver that reruns refresh on every adapter state
 * change, and unwatch removes it. advertisingUnsupported sets a sticky flag that every later
 * refresh folds in, so allowed stays false after it.
 */
package com.prirator.mirage.nearby

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether nearby features can run here: Bluetooth LE hardware, the Bluetooth permissions, an enabled
 * adapter with an LE advertiser, and no earlier advertising failure. Availability is a value, not an
 * exception. The adapter-state receiver only lives between [watch] and [unwatch]. */
class NearbyAvailability(private val context: Context) {

    /**
     * Starts false, so observers see unavailable until the first refresh publishes.
     */
    private val _allowed = MutableStateFlow(false)
    val allowed: StateFlow<Boolean> = _allowed

    /** The hardware half of [allowed]: a Bluetooth radio with Low Energy behind it. */
    val hasHardware: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
            context.getSystemService(BluetoothManager::class.java)?.adapter != null

    /** Advertise, connect and scan; all of them must be granted. */
    val permissionsGranted: Boolean
        get() = PERMISSIONS.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    companion object {
        val PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
        )
    }

    /** Receiver on the adapter-state broadcast, registered between [watch] and [unwatch]. */
    private var receiver: BroadcastReceiver? = null

    /** Set by [advertisingUnsupported] and never cleared: once advertising has failed, nearby stays
     * unavailable for the rest of the process. */
    @Volatile private var cannotAdvertise = false

    /** Re-check against the real world and publish the result on [allowed]. Never pops anything.
     *
     * A radio without an LE advertiser counts as unavailable. */
    fun refresh() {
        // The adapter is fetched again here rather than reused from hasHardware, so its enabled
        // state and advertiser can be read; the && chain short-circuits, so the advertiser is only
        // read once permissions are granted and the adapter is on.
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        _allowed.value = hasHardware &&
            permissionsGranted &&
            adapter != null && adapter.isEnabled &&
            adapter.bluetoothLeAdvertiser != null &&
            !cannotAdvertise
    }

    /** Call when advertising fails. Degrades to unavailable until the process dies. */
    fun advertisingUnsupported() {
        // The flag is set before refresh, so this same refresh already publishes false.
        cannotAdvertise = true
        refresh()
    }

    /** Start reacting to adapter-state changes, once. Idempotent. */
    fun watch() {
        // A second watch without an unwatch returns here, so the receiver is never registered
        // twice.
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = refresh()
        }
        // Registered as not exported, so other apps cannot deliver broadcasts to it; the system's
        // adapter-state broadcast still arrives.
        ContextCompat.registerReceiver(
            context,
            r,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiver = r
    }

    fun unwatch() {
        // Does nothing when not watching. Clearing the field afterwards lets a later watch
        // register again.
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }
}
