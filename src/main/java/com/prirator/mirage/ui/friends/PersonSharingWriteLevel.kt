/*
 * Forwards a user id and level unchanged to the people-levels service, with no checks of its own.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.Level

/**
 * Write the outbound level for a person (personSharingWriteLevel) via
 * PeopleLevelsService.setLevel.
 */
suspend fun personSharingWriteLevel(
    services: AppServices,
    userId: String,
    level: Level,
) {
    services.peopleLevels.setLevel(userId, level)
}
