package com.prirator.mirage.ui.onboarding

import com.prirator.mirage.location.Authorization

/** Snapshot of what onboarding needs to know to pick the next step. */
data class PermissionInputs(
    val authorization: Authorization,
    val precise: Boolean,
    /** Whether the OS will still show a permission prompt for an ungranted location state. False once the
     *  user has permanently refused, so onboarding leads with the precise fix rather than a no-op prompt. */
    val canAskLocationAgain: Boolean,
    /** Whether the location leg needs no more steps. */
    val locationSettled: Boolean,
    val notificationsAskable: Boolean,
    val batteryNeeded: Boolean,
    val nearbyNeeded: Boolean,
    /** Steps the user has already answered (granted or declined) — never asked twice. */
    val answered: Set<OnboardingStep> = emptySet(),
)
