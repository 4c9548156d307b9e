/*
 * Invokable action that blocks the user given at construction and refreshes friendships and groups
 * through blockAndRefresh.
 */
package com.prirator.mirage

import com.prirator.mirage.data.blockAndRefresh
import kotlinx.coroutines.CoroutineScope

internal class AppServicesBlockScope(
    private val userId: String,
    private val services: AppServices,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The services supply the friendships and groups used by blockAndRefresh.
        blockAndRefresh(userId, services.friendships, services.groups)
    }
}
