/*
 * Calls the push service once and absorbs its errors.
 */
package com.prirator.mirage.ui.onboarding

import android.util.Log
import com.prirator.mirage.AppServices
import java.util.concurrent.CancellationException

/**
 * Best-effort push registration: a failure must not block onboarding. Cancellation propagates;
 * any other registration failure is logged.
 */
internal suspend fun registerPush(services: AppServices) {
    try {
        services.push.register()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Log.e("Onboarding", "Push registration failed", t)
    }
}
