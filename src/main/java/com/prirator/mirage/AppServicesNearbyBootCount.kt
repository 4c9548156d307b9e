/*
 * Function object that reads the boot count from the app services on every call.
 */
package com.prirator.mirage

private class AppServicesNearbyBootCount(private val services: AppServices) : () -> Int {
    override fun invoke(): Int = services.bootCount()
}
