package com.prirator.mirage.shell

import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import com.prirator.mirage.host.App

/**
 * androidx.startup's AppInitializer is a static that outlives Robolectric's per-test Application,
 * so from the second test in a JVM on, ProcessLifecycleOwner stays attached to the first test's
 * Application and never sees this one's activities (no ON_START/ON_STOP). Attaches it to this one,
 * as a fresh process would.
 */
fun attachProcessLifecycle() {
    val attached = runCatching {
        AppInitializer::class.java.getDeclaredField("mContext").apply { isAccessible = true }.get(AppInitializer.getInstance(App.application))
    }.getOrNull()
    if (attached !== App.application) {
        ProcessLifecycleInitializer().create(App.application)
    }
}
