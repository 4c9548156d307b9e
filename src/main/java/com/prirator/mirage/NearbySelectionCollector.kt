/*
 * Selects each (userId, festivalId) pair in services.nearbyKeys. It then launches a keys refresh
 * on services.scope only when both ids exist, the profile is complete and the app is active.
 */
package com.prirator.mirage

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

internal class NearbySelectionCollector(private val services: AppServices) : FlowCollector<Pair<String?, String?>> {
	override suspend fun emit(value: Pair<String?, String?>) {
		val (userId, festivalId) = value
		services.nearbyKeys.select(userId, festivalId)
		if (userId != null && festivalId != null &&
			services.session.isProfileComplete.value &&
			services.isActive.value
		) {
			launchRecorded(services.scope, services._lastError) { services.nearbyKeys.refresh() }
		}
	}
}
