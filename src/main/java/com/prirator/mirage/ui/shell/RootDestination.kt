/*
 * Variants are chosen by rootDestination in RootGate.kt. Only Onboarding carries data: the step to
 * show.
 */
package com.prirator.mirage.ui.shell

import com.prirator.mirage.ui.onboarding.OnboardingStep

/**
 * Root navigation destination: an onboarding step, the profile-loading transition, or the shell.
 */
sealed interface RootDestination {
    data class Onboarding(val step: OnboardingStep) : RootDestination
    data object LoadingProfile : RootDestination
    data object Shell : RootDestination
}
