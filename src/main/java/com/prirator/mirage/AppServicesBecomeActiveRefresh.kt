/*
 * Invokable action that runs one refresh of the app services.
 */
package com.prirator.mirage

private class AppServicesBecomeActiveRefresh(private val services: AppServices) {
    suspend operator fun invoke() {
        services.refreshOnce()
    }
}
