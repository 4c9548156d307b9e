/*
 * Pure routing decisions for the app root, each returning a value the caller acts on. Checks run
 * in priority order and the first match wins. rootDestination's result feeds festivalLinkRoute, so
 * festival links wait while the profile loads and open in-app only from the shell.
 */
package com.prirator.mirage.ui.shell

import com.prirator.mirage.core.logic.FestivalLinks
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.ui.onboarding.OnboardingStep

/**
 * Root-gate decision: sign-in → profile load → name step → photo step (when pending) →
 * location step → shell once onboarding is completed.
 */
fun rootDestination(
    signedIn: Boolean,
    meLoaded: Boolean,
    profileComplete: Boolean,
    photoStepPending: Boolean,
    onboardingCompleted: Boolean,
): RootDestination = when {
    !signedIn -> RootDestination.Onboarding(OnboardingStep.Welcome)
    !meLoaded -> RootDestination.LoadingProfile
    !profileComplete -> RootDestination.Onboarding(OnboardingStep.Name)
    // Checked before the photo flag, so a completed onboarding reaches the shell even with a photo
    // step pending: completed=true and pending=true gives Shell.
    onboardingCompleted -> RootDestination.Shell
    photoStepPending -> RootDestination.Onboarding(OnboardingStep.Photo)
    // Onboarding isn't done and no photo step is pending: the location step is next.
    else -> RootDestination.Onboarding(OnboardingStep.LocationForeground)
}

/**
 * Routes a tapped invite link: ignored when it doesn't parse, held while a signed-in profile is
 * still loading, presented for a complete profile and otherwise parked as pending.
 */
fun inviteRoute(
    url: String,
    signedIn: Boolean,
    meLoaded: Boolean,
    profileComplete: Boolean,
): InviteRoute {
    val link = MirageLink.parse(url) ?: return InviteRoute.Ignore
    // A signed-out user skips this wait. With profileComplete false, the link is then parked as
    // Pending.
    if (signedIn && !meLoaded) return InviteRoute.Wait
    return if (profileComplete) InviteRoute.Present(link) else InviteRoute.Pending(link)
}

/**
 * Where a tapped festival link sends the running app; null for URLs outside the festivals path.
 * Set and day links open in-app only from the shell; everything else goes to the browser.
 */
fun festivalLinkRoute(url: String, destination: RootDestination): FestivalLinkRoute? {
    if (!FestivalLinks.isUnderFestivals(url)) return null
    val link = FestivalLinks.parse(url)
    return when {
        // Loading wins over link kind, so even a link under the festivals path that fails to parse
        // waits until the profile is loaded.
        destination == RootDestination.LoadingProfile -> FestivalLinkRoute.Wait
        // The !! assertions rely on parse supplying an id for set links, and an id and token for
        // day links.
        destination == RootDestination.Shell && link?.kind == "set" -> FestivalLinkRoute.Set(link.festival, link.id!!)
        destination == RootDestination.Shell && link?.kind == "day" ->
            FestivalLinkRoute.Day(link.festival, link.id!!, link.token!!)
        else -> FestivalLinkRoute.Browser
    }
}
