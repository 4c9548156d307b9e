/*
 * Suspending wrapper that passes the gathering's id to the gatherings service's leave call.
 */
package com.prirator.mirage.ui.events.page

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.Gathering

/** Leave a gathering. */
internal suspend fun leaveGathering(services: AppServices, gathering: Gathering) {
    services.gatherings.leave(gathering.id)
}
