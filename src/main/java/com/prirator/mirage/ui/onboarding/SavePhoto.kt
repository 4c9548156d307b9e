/*
 * Thin suspend wrapper that hands the bitmap to the session unchanged.
 */
package com.prirator.mirage.ui.onboarding

import android.graphics.Bitmap
import com.prirator.mirage.AppServices

/** Persists `bitmap` as the profile photo. */
internal suspend fun savePhoto(services: AppServices, bitmap: Bitmap) {
    services.session.setPhoto(bitmap)
}
