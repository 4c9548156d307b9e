/*
 * Runs the saved-sets sync and the friends-saved sync as separate RefreshParts parts, then
 * rethrows the first recorded failure, if any.
 */
package com.prirator.mirage

internal class AppServicesBecomeActiveParts(private val services: AppServices) {
    suspend operator fun invoke() {
        val parts = RefreshParts()
        parts.part {
            services.savedSetsSync.sync()
        }
        parts.part {
            services.friendsSavedSync.sync()
        }
        // Only the first failure is thrown; any others in the list are dropped.
        parts.failures.firstOrNull()?.let { throw it }
    }
}
