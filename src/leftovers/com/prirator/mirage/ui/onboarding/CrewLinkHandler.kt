package com.prirator.mirage.ui.onboarding

import com.prirator.mirage.AppServices
import com.prirator.mirage.data.MirageLink

/** A link arriving at any onboarding step is handed to openCrewLink. */
private fun crewLinkHandler(
  onOpenLink: (MirageLink) -> Unit,
  services: AppServices,
  onFinish: () -> Unit,
): (MirageLink) -> Unit = { link -> openCrewLink(onOpenLink, services, onFinish, link) }
