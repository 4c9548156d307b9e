/*
 * Refreshes the one gathering with the given id through services.gatherings.
 */
package com.prirator.mirage

internal suspend fun refreshGathering(services: AppServices, id: String) {
	services.gatherings.refresh(id)
}
