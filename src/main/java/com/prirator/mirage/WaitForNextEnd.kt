/*
 * Deletes ended nearby keys, then sleeps until the next end time and repeats until no end remains.
 */
package com.prirator.mirage

import com.prirator.mirage.data.PackStore
import com.prirator.mirage.nearby.NearbyRules

import java.time.Instant

import kotlinx.coroutines.delay

internal suspend fun waitForNextEnd(services: AppServices, ends: Map<String, Instant>) {
	while (true) {
		val now = services.nearbyKeys.clock.now()
		services.nearbyKeys.deleteEnded(ends, now)
		// With no upcoming end the loop exits. The clock is read again on each pass.
		val nextMillis = NearbyRules.nextEnd(ends, now)?.let { PackStore.waitMillis(now, it) } ?: break
		delay(nextMillis)
	}
}
