/*
 * Builds an OffUntilOn switch body from the current instant and stores it on one gathering through
 * the gatherings service.
 */
package com.prirator.mirage.ui.events.page

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.logic.SwitchChoice
import com.prirator.mirage.core.model.Gathering
import java.time.Instant
import java.time.ZoneId

/** Set the gathering's switch to Off until On, starting now in the given zone. */
internal suspend fun pauseGathering(
    services: AppServices,
    gathering: Gathering,
    zone: ZoneId?,
) {
    // A null zone throws NullPointerException before setSwitch is ever called.
    services.gatherings.setSwitch(gathering.id, SwitchChoice.OffUntilOn.body(Instant.now(), zone!!))
}
