/*
 * Invokable action that sends whatever work the saved-sets sync has queued when run with a
 * coroutine scope.
 */
package com.prirator.mirage

import kotlinx.coroutines.CoroutineScope

internal class AppServicesOnAvailableScope(private val services: AppServices) {
    suspend operator fun invoke(scope: CoroutineScope) {
        services.savedSetsSync.sendQueued()
    }
}
