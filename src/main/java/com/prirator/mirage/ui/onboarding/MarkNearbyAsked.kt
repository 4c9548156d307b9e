package com.prirator.mirage.ui.onboarding

import com.prirator.mirage.AppServices

/** Record that the nearby permission has been asked. */
private suspend fun markNearbyAsked(services: AppServices) = services.setNearbyAsked()
