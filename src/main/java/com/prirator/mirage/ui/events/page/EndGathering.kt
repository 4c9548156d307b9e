/*
 * Ends a gathering through the gatherings service, passing only its id.
 */
package com.prirator.mirage.ui.events.page

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.Gathering

suspend fun endGathering(services: AppServices, gathering: Gathering) {
    services.gatherings.end(gathering.id)
}
