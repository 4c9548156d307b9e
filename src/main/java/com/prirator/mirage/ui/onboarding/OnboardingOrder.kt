/*
 * Pure decision functions for onboarding order: each maps a snapshot of permission, crew or
 * location state to a step, a list of steps or a problem, with no side effects, so they can be
 * recomputed freely.
 */
package com.prirator.mirage.ui.onboarding

import com.prirator.mirage.location.Authorization

/**
 * The next permission step to show. For location: a not-yet-asked app (`NotDetermined`) or a
 * re-promptable denial leads with `LocationForeground`; a foreground-only grant then asks
 * `LocationBackground` (Android's two-step model). A denial the OS won't re-prompt goes straight to
 * the precise fix, as does an `Always` grant without precise location. After location come
 * notifications, battery and nearby, each skipped once answered or when not needed.
 * `null` = nothing left to ask.
 */
fun nextPermissionStep(p: PermissionInputs): OnboardingStep? {
    // Once locationSettled is true, the location branch is skipped whatever authorization says.
    if (!p.locationSettled) {
        when (p.authorization) {
            Authorization.NotDetermined -> return OnboardingStep.LocationForeground
            Authorization.Denied ->
                // Once the OS won't prompt again, surface the precise fix directly rather than a no-op prompt.
                return if (p.canAskLocationAgain) OnboardingStep.LocationForeground else OnboardingStep.LocationFix
            Authorization.WhenInUse -> return OnboardingStep.LocationBackground
            // Always with precise location is the only unsettled case that falls through to the
            // later checks.
            Authorization.Always ->
                if (!p.precise) return OnboardingStep.LocationFix
        }
    }
    // Each later step needs both conditions: not yet answered and applicable; e.g.
    // answered={Notifications} with batteryNeeded=true yields Battery.
    if (OnboardingStep.Notifications !in p.answered && p.notificationsAskable) return OnboardingStep.Notifications
    if (OnboardingStep.Battery !in p.answered && p.batteryNeeded) return OnboardingStep.Battery
    if (OnboardingStep.Nearby !in p.answered && p.nearbyNeeded) return OnboardingStep.Nearby
    return null
}

/**
 * The permission questions still ahead, in order (skipping never-askable ones) — feeds the
 * explainer's "we'll ask in turn" preview.
 */
fun explainerPlan(p: PermissionInputs): List<OnboardingStep> = buildList {
    // Unlike nextPermissionStep, answered is not consulted here, so an askable step stays in the
    // preview after it is answered.
    if (!p.locationSettled) when (p.authorization) {
        // Both prompts are previewed, since a foreground grant is followed by the background ask.
        Authorization.NotDetermined ->
            addAll(listOf(OnboardingStep.LocationForeground, OnboardingStep.LocationBackground))
        Authorization.Denied ->
            // Only a re-promptable denial is still askable; a permanent one goes straight to the
            // precise fix with no prompt to preview.
            if (p.canAskLocationAgain)
                addAll(listOf(OnboardingStep.LocationForeground, OnboardingStep.LocationBackground))
        Authorization.WhenInUse -> add(OnboardingStep.LocationBackground)
        Authorization.Always -> Unit // precise bit is a toggle, not a prompt
    }
    if (p.notificationsAskable) add(OnboardingStep.Notifications)
    if (p.batteryNeeded) add(OnboardingStep.Battery)
    if (p.nearbyNeeded) add(OnboardingStep.Nearby)
}

/** The crew step to resume at after permissions, or `null` if there's no crew question left. */
fun crewStep(joinedInvite: Boolean, inviteFailed: Boolean, hasGroups: Boolean): OnboardingStep? = when {
    // Order matters: a joined invite wins even if inviteFailed is also true, and a failed invite
    // asks again even when groups exist.
    joinedInvite -> OnboardingStep.CrewJoined
    inviteFailed -> OnboardingStep.Crew
    hasGroups -> null
    else -> OnboardingStep.Crew
}

/** What's still wrong with the location grant, or `null` if nothing. */
fun locationProblem(authorization: Authorization, precise: Boolean): LocationProblem? = when {
    // Checked before precise, so an ungranted state reports Denied even when precise is true.
    authorization == Authorization.NotDetermined || authorization == Authorization.Denied ->
        LocationProblem.Denied
    authorization == Authorization.WhenInUse -> LocationProblem.WhileUsing
    // Reached only for Always, so Always with precise=false gives NotPrecise.
    !precise -> LocationProblem.NotPrecise
    else -> null
}
