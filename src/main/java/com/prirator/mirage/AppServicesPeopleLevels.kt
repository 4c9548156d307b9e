/*
 * Suspending shortcuts that both run the same people-levels refresh on AppServices.
 */
package com.prirator.mirage

suspend fun AppServices.refreshPeopleLevels() { peopleLevels.refresh() }

suspend fun AppServices.refreshPeopleLevelsOnce() { peopleLevels.refresh() }
