/*
 * Resets a gathering's link through the gatherings service, passing only its id.
 */
package com.prirator.mirage.ui.events.page

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.Gathering

suspend fun resetGatheringLink(services: AppServices, gathering: Gathering) {
    services.gatherings.resetLink(gathering.id)
}
