/*
 * Closed set of permission issues: either a location problem with its precise flag, or Battery.
 */
package com.prirator.mirage.ui.shell

import com.prirator.mirage.ui.onboarding.LocationProblem

sealed interface PermissionLine {
    data class Location(
        val problem: LocationProblem,
        val precise: Boolean,
    ) : PermissionLine

    data object Battery : PermissionLine
}
