/*
 * Declaration order follows the flow; LocationFix and CrewJoined are branch targets rather than
 * steps every user visits.
 */
package com.prirator.mirage.ui.onboarding

/**
 * The first-run steps, in order: who you are (name, photo), then every permission
 * (location → notifications → battery → nearby), then crew.
 */
enum class OnboardingStep {
    Welcome,
    Name,
    Photo,
    LocationForeground,
    LocationBackground,
    LocationFix,
    Notifications,
    Battery,
    Nearby,
    Crew,
    CrewJoined,
}
