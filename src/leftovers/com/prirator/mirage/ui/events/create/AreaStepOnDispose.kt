/*
 * Implements a DisposableEffect result whose dispose passes false to positionScreenShown; Compose
 * calls it when the effect leaves composition or its keys change.
 */
package com.prirator.mirage.ui.events.create

import androidx.compose.runtime.DisposableEffectResult
import com.prirator.mirage.AppServices

/** Leaving the area step tells the location service the position screen is no longer shown. */
private class AreaStepOnDispose(private val services: AppServices) : DisposableEffectResult {
  override fun dispose() {
    services.location.positionScreenShown(false)
  }
}
