/*
 * Decides whether background prefetch is allowed from the active network's internet and metering
 * capabilities plus the Data Saver status, passing the decision to isPrefetchAllowed. A
 * default-network callback and a Data Saver broadcast receiver both call refresh. refresh
 * republishes allowed and bumps generation, so collectors see every refresh even when allowed
 * keeps its old value.
 */
package com.prirator.mirage.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Tracks whether background prefetch is allowed, from the active network's capabilities and the
 * Data Saver status. Refreshes on default network changes and on Data Saver changes, and exposes a
 * **generation** StateFlow that ticks on every refresh.
 */
internal class AndroidPrefetchMonitor(context: Context) {

    private val app = context.applicationContext
    private val cm: ConnectivityManager? = app.getSystemService(ConnectivityManager::class.java)

    /**
     * Declared after cm because computeAllowed reads cm during construction.
     */
    private val _allowed = MutableStateFlow(computeAllowed())
    val allowed: StateFlow<Boolean> = _allowed

    private val _generation = MutableStateFlow(0)
    val generation: StateFlow<Int> = _generation

    init {
        cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = refresh()
            override fun onLost(network: Network) = refresh()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = refresh()
        })
        ContextCompat.registerReceiver(
            app,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    refresh()
                }
            },
            IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * update is an atomic compare-and-set, so overlapping calls from the network callback and the
     * receiver each count; for example, two concurrent refreshes take generation from 0 to 2.
     */
    fun refresh() {
        _allowed.value = computeAllowed()
        _generation.update { it + 1 }
    }

    private fun computeAllowed(): Boolean {
        // If the service, the active network or its capabilities are missing, prefetch is treated
        // as not allowed.
        val c = cm ?: return false
        val network = c.activeNetwork ?: return false
        val nc = c.getNetworkCapabilities(network) ?: return false

        val hasInternet = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // A network that does not report NOT_METERED counts as metered.
        val metered = !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val restrictStatus = c.restrictBackgroundStatus

        return isPrefetchAllowed(
            hasInternet,
            metered,
            restrictStatus,
        )
    }
}
