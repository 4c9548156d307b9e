/*
 * Refreshes all gatherings through the no-argument refresh on services.gatherings.
 */
package com.prirator.mirage

internal suspend fun refreshGatherings(services: AppServices) {
	services.gatherings.refresh()
}
