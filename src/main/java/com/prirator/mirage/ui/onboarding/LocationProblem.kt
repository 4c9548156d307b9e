/*
 * Names the ways location access can fall short of full, precise access.
 */
package com.prirator.mirage.ui.onboarding

enum class LocationProblem {
    /** Location permission was not granted. */
    Denied,

    /** Only "While Using" access was granted. */
    WhileUsing,

    /** Location is not at full precision (approximate only). */
    NotPrecise,
}
