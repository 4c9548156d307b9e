/*
 * Turns off the location service's own-screen flag when a Compose effect is disposed.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.runtime.DisposableEffectResult
import com.prirator.mirage.AppServices

/**
 * Disposal for the own-screen effect: when a festival is set, tells the
 * location service that the own screen is no longer shown.
 */
class OwnScreenDisposer(
    private val festivalId: String?,
    private val services: AppServices,
) : DisposableEffectResult {
    override fun dispose() {
        // A null festival makes disposal a no-op, so the flag is left untouched.
        if (festivalId != null) {
            services.location.ownScreenShown(false)
        }
    }
}
