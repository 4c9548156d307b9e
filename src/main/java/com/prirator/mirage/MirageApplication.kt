/*
 * Creates the single AppServices in the application object, so it outlives activity recreation. It
 * also forwards process-wide foreground and background changes to it.
 */
package com.prirator.mirage

import android.app.Application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import com.prirator.mirage.push.createAlertChannel

/** Process scope that must survive rotation. */
class MirageApplication : Application() {
    /**
     * This is assigned only in the main process. Reading it in any other process throws
     * UninitializedPropertyAccessException.
     */
    lateinit var services: AppServices
        private set

    override fun onCreate() {
        super.onCreate()

        // Only the main process sets up the app services.
        if (packageName != getProcessName()) return

        // Create the channel before the first push can arrive.
        createAlertChannel(this)
        services = AppServices(this)
        services.launch()

        // ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP after
        // the last one stops, so rotation does not look like going to the background.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> services.didBecomeActive()
                    Lifecycle.Event.ON_STOP -> services.didEnterBackground()
                    else -> Unit
                }
            },
        )
    }
}
